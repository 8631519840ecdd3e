// Stand-in for the share SDK's UMShareAPI (the SDK is not served by any registry): keeps the shares
// that ShareAction has handed to a platform and are waiting for its answer, keyed by request code,
// and turns the answer the activity forwards from onActivityResult into the listener's onResult
// (RESULT_OK), onCancel (RESULT_CANCELED) or onError (any other result code).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /** The request code a share intent is started with. */
    public static final int REQUEST_CODE_SHARE = 0x5348;

    private static UMShareAPI sInstance;

    private final Map<Integer, Pending> mPending = new HashMap<>();

    private static final class Pending {
        final SHARE_MEDIA platform;
        final UMShareListener listener;

        Pending(SHARE_MEDIA platform, UMShareListener listener) {
            this.platform = platform;
            this.listener = listener;
        }
    }

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /** Remembers a share waiting for the platform's answer; a newer share replaces an older one. */
    synchronized void addPending(int requestCode, SHARE_MEDIA platform, UMShareListener listener) {
        mPending.put(requestCode, new Pending(platform, listener));
    }

    synchronized void forget(int requestCode) {
        mPending.remove(requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending pending;
        synchronized (this) {
            pending = mPending.remove(requestCode);
        }
        if (pending == null || pending.listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            pending.listener.onResult(pending.platform);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            pending.listener.onCancel(pending.platform);
        } else {
            pending.listener.onError(pending.platform,
                    new Exception(pending.platform + " answered with result code " + resultCode));
        }
    }

    /** Forgets every pending share; later answers reach no listener. */
    public synchronized void release() {
        mPending.clear();
    }
}
