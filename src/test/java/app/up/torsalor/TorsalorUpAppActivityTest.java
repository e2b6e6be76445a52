/*
 * Robolectric tests of TorsalorUpAppActivity's startup paths. With no card it shows an error whose
 * OK finishes the activity. With a mounted card it copies the assets under "data" into
 * .UpBrowser/app/<package> without overwriting existing files. If a "torsalor.up" package is
 * present, it writes startup.cfg and starts UpActivity on the config's first line; if not, it
 * shows a screen with go-ahead and quit buttons. Each test sets the storage state before launch().
 * installUp fakes the package, upBrowser builds paths on external storage, and layout, screen and
 * button walk the screen's view tree.
 */
package app.up.torsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsalor.xiaolong.LuTianYinYueHuiZhaoYinFu3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TorsalorUpAppActivityTest {

    /**
     * This is the Robolectric application, used here for string resources, the asset list and the
     * shadow package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noSdCardShowsAnErrorWhoseOkClosesTheApp() {
        // No storage state is set, so this test counts on the default not reading as mounted.
        TorsalorUpAppActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.error_sdcard), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's click is handled through the main looper, so idle() runs it before
        // isFinishing() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copiesTheWebFilesAndKeepsThoseAlreadyThere() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TorsalorUpAppActivity activity = launch();

        File dir = upBrowser("app/" + context.getPackageName());
        // list() returns bare names, so "data/" is added back to read each asset, which is then
        // compared byte for byte with its copy.
        for (String name : context.getAssets().list("data")) {
            assertArrayEquals(activity.getAssetContent("data/" + name), Files.readAllBytes(new File(dir, name).toPath()));
        }
        File page = new File(dir, "index.html");
        // Overwriting a copied page and launching again shows that a file already in place is left
        // untouched.
        Files.write(page.toPath(), "mine".getBytes());
        launch();
        assertEquals("mine", new String(Files.readAllBytes(page.toPath())));
    }

    @Test
    public void aFailedCopyOfTheWebFilesStopsBeforeStartingUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The package is installed so that, without the failure, the activity would start it. The
        // file named "app" then sits where the copy needs a folder, so the copy fails.
        installUp();
        upBrowser("").mkdirs();
        Files.write(upBrowser("app").toPath(), "not a folder".getBytes());
        TorsalorUpAppActivity activity = launch();

        assertEquals(context.getString(R.string.error_copy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startsUpOnTheStartPageWhenInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installUp();
        TorsalorUpAppActivity activity = launch();

        // getAssetContent returns an asset's bytes; the last assertion shows it returns null for
        // an asset that does not exist.
        byte[] config = activity.getAssetContent("startup.cfg");
        assertArrayEquals(config, Files.readAllBytes(upBrowser("startup.cfg").toPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("torsalor.up", "torsalor.up.UpActivity"), started.getComponent());
        // Only the config's first line becomes the data URI; splitting "abc\r\ndef" on "\r?\n"
        // gives "abc".
        assertEquals(new String(config, "UTF-8").split("\r?\n")[0], started.getDataString());
        assertTrue(activity.isFinishing());
        assertNull(activity.getAssetContent("missing.cfg"));
    }

    @Test
    public void offersUpWhenMissingAndQuitCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TorsalorUpAppActivity activity = launch();

        // Without installUp the activity shows the not-ready screen: child 0 of the button row is
        // go-ahead and child 1 is quit.
        assertEquals(context.getString(R.string.up_not_ready), screen(activity).getText().toString());
        assertEquals(context.getString(R.string.goahead), button(activity, 0).getText().toString());
        assertEquals(context.getString(R.string.quit), button(activity, 1).getText().toString());
        button(activity, 1).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goAheadHandsUpsPackageToTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TorsalorUpAppActivity activity = launch();
        button(activity, 0).performClick();

        // The package file goes in the app's internal files directory, and its bytes must match
        // the torsalorUp.ogg asset.
        File apk = new File(activity.getFilesDir(), "torsalorUp.apk");
        assertArrayEquals(activity.getAssetContent("startup.cfg"), Files.readAllBytes(upBrowser("startup.cfg").toPath()));
        assertArrayEquals(activity.getAssetContent("torsalorUp.ogg"), Files.readAllBytes(apk.toPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("file://" + apk.getAbsolutePath(), started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goAheadShowsAnErrorWhenThePackageCannotBeWritten() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TorsalorUpAppActivity activity = launch();
        // A directory at the package file's path makes writing that file fail.
        new File(activity.getFilesDir(), "torsalorUp.apk").mkdirs();
        button(activity, 0).performClick();

        // This compares against literal English text rather than a string resource.
        assertEquals("Copy file error, can't continue.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private void installUp() {
        // Only the package name is set; that is enough for the shadow package manager to list the
        // package as installed.
        PackageInfo up = new PackageInfo();
        up.packageName = "torsalor.up";
        shadowOf(context.getPackageManager()).installPackage(up);
    }

    /**
     * setup() drives the new activity through create, start and resume, so any dialog or started
     * intent already exists when this returns.
     */
    private static TorsalorUpAppActivity launch() {
        return Robolectric.buildActivity(TorsalorUpAppActivity.class).setup().get();
    }

    /**
     * An empty path gives the .UpBrowser folder itself.
     */
    private static File upBrowser(String path) {
        return new File(Environment.getExternalStorageDirectory(), ".UpBrowser/" + path);
    }

    /** The not-ready screen's layout: the hint, then the row of buttons. */
    private static ViewGroup layout(TorsalorUpAppActivity activity) {
        // Child 0 of android.R.id.content is the root of the view set with setContentView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView screen(TorsalorUpAppActivity activity) {
        return (TextView) layout(activity).getChildAt(0);
    }

    private static TextView button(TorsalorUpAppActivity activity, int index) {
        // Child 1 of the layout is the button row, and index picks a button in it. The cast is to
        // TextView because only the text is read.
        return (TextView) ((ViewGroup) layout(activity).getChildAt(1)).getChildAt(index);
    }
}
