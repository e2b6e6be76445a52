/*
 * Launches the app the way a phone launcher would, on a Robolectric device whose external storage
 * reads as mounted, and prints what appears. It resolves the package's launch intent to an
 * activity class, builds that activity through setup, then prints either the newest alert dialog
 * or every text in the view tree, followed by the next activity the app asked to start.
 */
package app.up.torsalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric is the Android host here. Does a phone launcher's part on a phone whose SD card
 * is mounted, and prints what the screen then shows and any activity that the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // This must come before the activity is built, because setup() runs the activity's create,
        // start and resume callbacks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // This relies on the manifest declaring a launcher activity; a null intent here ends the
        // test with an exception.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        } else {
            print(activity.getWindow().getDecorView());
        }
        // This takes the first intent off the shadow's queue of started activities, or null if
        // that queue is empty.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println(started == null ? "No activity started." : "Started: " + started);
    }

    /**
     * Walks the tree depth first and tests TextView before ViewGroup, so a Button is printed in
     * brackets (a Quit button prints "[Quit]"). Other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(view instanceof Button ? "[" + text + "]" : text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
