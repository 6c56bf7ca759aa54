/*
 * Runs one NDK install or removal under Robolectric, chosen by system properties, then prints each
 * dialog that was shown and the final getNdkStatus(). With no ndk.online property, it types
 * ndk.path into the first field of the install dialog and presses the positive button. With
 * ndk.online, it presses the neutral button, idles the main looper so the version list appears,
 * and clicks the item at that index. waitForEnd then keeps the looper turning until the install
 * ends, echoing new toasts as they appear.
 */
package com.calneto.ndk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start: does the host IDE app's part under Robolectric, pressing what a person would.
// mvn -q test -Dtest=InstallNdkExample with -Dndk.path=FILE, -Dndk.online=0|1 or -Dndk.remove=true
@RunWith(RobolectricTestRunner.class)
public class InstallNdkExample {
    @Test
    public void run() throws Exception {
        // mkdirs also makes missing parent folders and leaves an existing folder alone, so
        // repeated runs are harmless.
        new File("/data/data/aidepro.top/files").mkdirs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; removal
        // opens no install dialog.
        if (Boolean.getBoolean("ndk.remove")) {
            InstallNdk.removeNdk();
        } else {
            InstallNdk.showInstallDialog(activity);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String online = System.getProperty("ndk.online");
            // An absent ndk.path types an empty path, which InstallNdkTest shows ends in
            // "Installation failed".
            if (online == null) {
                ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(System.getProperty("ndk.path", ""));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Integer.parseInt throws on a non-number; in InstallNdkTest, index 0 picks the
                // v17_x64 package and 1 the v24 one.
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(online));
            }
            waitForEnd();
        }
        // Lists every dialog shown during the run, in the order they were shown, not just the
        // latest.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) shown;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage());
        }
        System.out.println("getNdkStatus(): " + InstallNdk.getNdkStatus());
    }

    // The install has ended once the latest dialog has not been a showing progress dialog for two seconds.
    private static void waitForEnd() throws InterruptedException {
        // Number of toasts already echoed, so each pass prints only what is new.
        int toasts = 0;
        // 200 passes of 10 ms sleep make the two seconds; idle time comes on top. For example, a
        // progress dialog that closes 5 s in ends the loop after roughly 7 s.
        for (int quiet = 0; quiet < 200; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            // shownToastCount counts every toast so far; if several arrive in one pass, only the
            // latest one's text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof ProgressDialog && latest.isShowing()) {
                // Reset to 0; the loop's increment makes it 1, so a full 199 more quiet passes are
                // needed.
                quiet = 0;
            }
            Thread.sleep(10);
        }
    }
}
