// Stand-in for the share SDK's UMImage (the SDK is not served by any registry): a share thumbnail,
// either a drawable/mipmap resource or an image URL.
package com.umeng.socialize.media;

import android.app.Activity;

public class UMImage {
    private final int resId;
    private final String url;

    public UMImage(Activity activity, int resId) {
        this.resId = resId;
        this.url = null;
    }

    public UMImage(Activity activity, String url) {
        this.resId = 0;
        this.url = url;
    }
}
