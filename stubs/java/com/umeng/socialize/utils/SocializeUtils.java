// Stand-in for the share SDK's SocializeUtils (the SDK is not served by any registry): shows and closes
// the share progress dialog without failing when its window is gone.
package com.umeng.socialize.utils;

import android.app.Dialog;

public class SocializeUtils {
    public static void safeShowDialog(Dialog dialog) {
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        try {
            dialog.show();
        } catch (RuntimeException e) {
            // The owner's window has gone; there is nothing to show the dialog over.
        }
    }

    public static void safeCloseDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (RuntimeException e) {
            // The owner's window has gone and took the dialog with it.
        }
    }
}
