// Stand-in for the gift animation library's ThreadUtil (org.dync.giftlibrary, not served): only
// runOnUiThread, which posts the task to the main thread.
package org.dync.giftlibrary.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {
    private ThreadUtil() {
    }

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
