/*
 * Copies the bundled asset tree to external storage and then either starts a separately installed
 * package's activity or offers to install a bundled package file. onCreate runs the steps in
 * order: it checks that storage is mounted, copies the "data" assets, then checks whether the
 * package "torsalor.up" is installed. If installed, it writes the startup config and launches the
 * package's activity with the first line of that config as its data URI. Otherwise it builds a
 * prompt whose confirm button writes the config and hands a copied package file to the system
 * installer. Failures at each stage end in a blocking error dialog that closes the activity.
 */
package app.up.torsalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalor.xiaolong.LuTianYinYueHuiZhaoYinFu3.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The activity keeps no fields; every step works from the assets, the external storage root and
 * the app's private files folder.
 */
public class TorsalorUpAppActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step writes under the external storage root, so nothing is attempted unless
        // it is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            error(getString(R.string.error_sdcard));
        } else if (!copyfiles()) {
            error(getString(R.string.error_copy));
        } else if (isUpInstalled()) {
            // The ".UpBrowser" folder already exists here, because copyfiles created a folder
            // beneath it with mkdirs.
            saveConfig();
            try {
                Intent i = new Intent();
                // The two flags stop this activity from getting a user-leave hint and start the
                // target in its own task; the component is named explicitly in the other package.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClassName("torsalor.up", "torsalor.up.UpActivity");
                // A null URL, from a missing or unreadable config asset, launches the activity
                // with no data.
                String home = getStartupUrl();
                if (home != null) {
                    i.setData(Uri.parse(home));
                }
                startActivity(i);
                finish();
            } catch (Exception e) {
                error("Exception:" + e.getLocalizedMessage());
            }
        } else {
            // Built in code rather than from a layout resource: the hint takes all space left
            // above the button row, and the row sits at the bottom.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.BLACK);
            layout.setGravity(Gravity.BOTTOM);

            final TextView hint = new TextView(this);
            hint.setPadding(25, 25, 25, 25);
            hint.setTextSize(16);
            hint.setTextColor(Color.WHITE);
            hint.setGravity(Gravity.CENTER);

            LinearLayout buttons = new LinearLayout(this);
            buttons.setBackgroundColor(Color.BLACK);
            buttons.setOrientation(LinearLayout.HORIZONTAL);

            Button goahead = new Button(this);
            goahead.setText(R.string.goahead);
            goahead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveConfig();
                    copyUpAndStart();
                }
            });

            Button quit = new Button(this);
            quit.setText(R.string.quit);
            quit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            // With equal weights of 1, the two buttons split the row width evenly.
            buttons.addView(goahead, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            buttons.addView(quit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            layout.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT, 1f));
            layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            this.setContentView(layout);
            hint.setText(R.string.up_not_ready);
        }
    }

    /**
     * Compares package names without regard to case against every installed application. Any
     * failure while listing is shown as a short toast and treated as not installed, which leads to
     * the install prompt.
     */
    private boolean isUpInstalled() {
        try {
            List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo info : apps) {
                if (info.packageName.equalsIgnoreCase("torsalor.up")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Toast.makeText(this, "Exception:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void saveConfig() {
        // Unlike copyAssetDir, which skips files that already exist, this overwrites the config on
        // every call, because FileOutputStream truncates the file.
        File configFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.UpBrowser/startup.cfg");
        AssetManager am = getResources().getAssets();
        this.copyAssetFile(am, "startup.cfg", configFile);
    }

    /**
     * Reads a whole asset into memory in 1024-byte chunks. It returns null if the asset can't be
     * opened or read, and callers treat null as absent.
     */
    public byte[] getAssetContent(String assetFile) {
        AssetManager am = getResources().getAssets();
        try {
            InputStream in = am.open(assetFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                for (int length = in.read(buffer); length >= 0; length = in.read(buffer)) {
                    out.write(buffer, 0, length);
                }
                in.close();
                return out.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private String getStartupUrl() {
        byte[] content = this.getAssetContent("startup.cfg");
        if (content == null) {
            return null;
        }
        try {
            String result = new String(content, "UTF-8").replace("\r", "");
            return result.split("\n")[0];
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * The dialog can't be cancelled with back, so the only way out is its OK button, which also
     * finishes the activity.
     */
    private void error(String msg) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(R.string.error);
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean copyfiles() {
        // The target folder is keyed by this app's package name, so several packages using this
        // launcher keep separate trees.
        String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.UpBrowser/app/" + this.getPackageName();
        AssetManager am = getResources().getAssets();

        return this.copyAssetDir(am, "data", fileDir);
    }

    /**
     * Recursively mirrors an asset folder into a file system folder, creating the folder first. It
     * stops at the first failing entry, after that entry's own error dialog has been shown.
     */
    private boolean copyAssetDir(AssetManager am, String assetDir, String dir) {
        String[] files;
        try {
            files = am.list(assetDir);
        } catch (IOException e1) {
            this.error(e1.getLocalizedMessage());
            return false;
        }
        File workingPath = new File(dir);
        if (!workingPath.exists() && !workingPath.mkdirs()) {
            this.error("Making dir failed.");
            return false;
        } else {
            String fileName;
            File outFile;
            for (int i = 0; i < files.length; i++) {
                fileName = files[i];
                // Entries without a dot are treated as sub-directories
                if (!fileName.contains(".")) {
                    // The root asset folder is the empty string, so child paths are joined without
                    // a leading slash there.
                    if (!copyAssetDir(am,
                            assetDir.length() == 0 ? fileName : (assetDir + "/" + fileName),
                            dir + "/" + fileName)) {
                        return false;
                    }
                } else {
                    outFile = new File(workingPath, fileName);
                    // Files already present are left untouched, so a rerun only fills in missing
                    // files and never refreshes changed ones.
                    if (!outFile.exists() && !copyAssetFile(am,
                                assetDir.length() == 0 ? fileName : (assetDir + "/" + fileName),
                                outFile)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Streams one asset into outFile and reports success. Each failure shows its own error dialog
     * and returns false. A failure while copying deletes the partial output, and errors on close
     * are ignored.
     */
    private boolean copyAssetFile(AssetManager am, String assetFile, File outFile) {
        InputStream in;
        FileOutputStream out;
        try {
            in = am.open(assetFile);
        } catch (Exception e) {
            this.error("Open asset file error:" + e.getLocalizedMessage());
            return false;
        }
        try {
            out = new FileOutputStream(outFile);
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e1) {
            }
            this.error("Open output file error:" + e.getLocalizedMessage());
            return false;
        }
        byte[] buf = new byte[1024];
        int len;
        try {
            // A read of 0 or less ends the loop, and end of stream returns -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            try {
                in.close();
                out.close();
            } catch (Exception e1) {
            }
            outFile.delete();
            this.error("Read data error:" + e.getLocalizedMessage());
            return false;
        }
        try {
            in.close();
            out.close();
        } catch (Exception e1) {
        }
        return true;
    }

    private void copyUpAndStart() {
        AssetManager am = getResources().getAssets();
        // The packaged file is stored under an ".ogg" asset name but written out with an ".apk"
        // name. The extension of the file URL then picks the MIME type used to reach the
        // installer.
        File outFile = new File(getFilesDir(), "torsalorUp.apk");
        if (copyAssetFile(am, "torsalorUp.ogg", outFile)) {
            try {
                // Kept in the app's own folder, where no other app can replace it; the installer reads it
                outFile.setReadable(true, false);
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_VIEW);
                String fileUrl = "file://" + outFile.getAbsolutePath();
                MimeTypeMap map = MimeTypeMap.getSingleton();
                i.setDataAndType(Uri.parse(fileUrl), map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileUrl)));
                startActivity(i);
                // The activity closes once the installer has been started. If starting fails, it
                // stays open to show the error dialog.
                finish();
            } catch (Exception e) {
                error(e.getLocalizedMessage());
            }
        } else {
            error("Copy file error, can't continue.");
        }
    }
}
