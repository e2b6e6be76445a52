package com.torsalor.xiaolong.LuTianYinYueHuiZhaoYinFu3;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int error = 0x7f030001;
        public static final int error_copy = 0x7f030003;
        public static final int error_sdcard = 0x7f030002;
        public static final int goahead = 0x7f030005;
        public static final int quit = 0x7f030004;
        public static final int up_not_ready = 0x7f030006;
    }
}
