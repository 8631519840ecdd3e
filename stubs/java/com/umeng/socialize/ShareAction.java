// Stand-in for the share SDK's ShareAction (the SDK is not served by any registry): hands the media to
// the platform as an Android share intent (ACTION_SEND, text/plain; subject = title, text =
// description and link, EXTRA_PLATFORM = the platform's name), started for a result with
// UMShareAPI.REQUEST_CODE_SHARE after telling the listener onStart. UMShareAPI.onActivityResult
// delivers the platform's answer.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMVideo;

public class ShareAction {
    /** Extra naming the SHARE_MEDIA the intent is meant for. */
    public static final String EXTRA_PLATFORM = "com.umeng.socialize.PLATFORM";

    private final Activity mActivity;
    private UMVideo mVideo;
    private SHARE_MEDIA mPlatform;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction withMedia(UMVideo video) {
        mVideo = video;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public void share() {
        if (mPlatform == null || mVideo == null) {
            throw new IllegalStateException("share() needs a platform and media");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mVideo.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, mVideo.getDescription() + "\n" + mVideo.getUrl());
        intent.putExtra(EXTRA_PLATFORM, mPlatform.name());

        UMShareAPI api = UMShareAPI.get(mActivity);
        api.addPending(UMShareAPI.REQUEST_CODE_SHARE, mPlatform, mListener);
        if (mListener != null) {
            mListener.onStart(mPlatform);
        }
        try {
            mActivity.startActivityForResult(intent, UMShareAPI.REQUEST_CODE_SHARE);
        } catch (ActivityNotFoundException e) {
            api.forget(UMShareAPI.REQUEST_CODE_SHARE);
            if (mListener != null) {
                mListener.onError(mPlatform, e);
            }
        }
    }
}
