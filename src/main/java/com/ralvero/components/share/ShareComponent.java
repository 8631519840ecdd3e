/*
 * Builds a share panel for a live stream whose buttons send one video card to one of five
 * platforms through the Umeng share SDK, and then reports each successful share to a statistics
 * endpoint. Construction first fills the video media from ShareParams and then wires the panel's
 * buttons. The caller either supplies the panel or the component inflates and adds its own. A
 * click hides the panel and starts a ShareAction whose callbacks, held in one shared listener,
 * show and close a single progress dialog and show toasts. Only a successful result calls
 * shareStatistics, which sends the live and user ids over OkHttp and does nothing with the reply
 * beyond logging it.
 */
package com.ralvero.components.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvero.Constants;
import com.ralvero.R;
import com.ralvero.okhttp.LoadCallback;
import com.ralvero.okhttp.OkHttpManager;
import com.ralvero.widgets.ImageText;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RelativeLayout so the second constructor can host the inflated panel as a child. The
 * Context given to either constructor must be an Activity, because initMedia and every share click
 * cast it.
 */
public class ShareComponent extends RelativeLayout {
    private static final String TAG = "ShareComponent";
    private Context mContext = null;
    /**
     * Panel whose visibility every button controls. It is either supplied by the caller and never
     * added to this view, or inflated and added as a child of this view.
     */
    private RelativeLayout mRelView = null;
    /**
     * Close control. It only hides the panel and starts no share.
     */
    private TextView mHiddenBtn = null;

    /**
     * Platform buttons looked up by id in mRelView. Each click hides the panel and shares video to
     * one fixed SHARE_MEDIA value.
     */
    private ImageText mWeixin = null;
    private ImageText mWxFriends = null;
    private ImageText mQQ = null;
    private ImageText mQQZone = null;
    private ImageText mWeibo = null;

    /**
     * Built once in initMedia and reused by every button, so all five platforms receive the same
     * URL, thumbnail, title and description.
     */
    private UMVideo video;
    /**
     * Holds the styles for the last platform passed to initStyles. Each call clears and refills
     * it, and a platform with no branch leaves it empty.
     */
    public ArrayList<String> styles = new ArrayList<String>();
    /**
     * A single dialog shared by all share actions. onStart shows it, and onResult, onError and
     * onCancel each close it.
     */
    private ProgressDialog dialog;
    /**
     * Copied from ShareParams and sent as the lid and uid query values when a share succeeds.
     */
    private String mLiveId = null;
    private String mUserId = null;

    /**
     * Uses a panel the caller has already laid out, so the caller stays responsible for placing
     * it. mContext must be set before initMedia, which casts it to an Activity.
     */
    public ShareComponent(Context context, RelativeLayout relativeLayout, ShareParams shareParams) {
        super(context);
        this.mContext = context;
        this.mRelView = relativeLayout;
        initMedia(shareParams);
        initViews();
    }

    /**
     * inflate with attachToRoot false returns the panel's own root rather than this view. That
     * lets mRelView be hidden on its own while this component stays in place.
     */
    public ShareComponent(Context context, ShareParams shareParams) {
        super(context);
        this.mContext = context;
        // Without a given panel the component holds its own, inflated from the share panel layout.
        this.mRelView = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_live_share_panel, this, false);
        addView(mRelView);
        initMedia(shareParams);
        initViews();
    }

    /**
     * A null live image falls back to the app logo as the thumbnail. Both branches cast mContext
     * to an Activity.
     */
    private void initMedia(ShareParams shareParams) {
        video = new UMVideo(shareParams.getLiveUrl());
        if (shareParams.getLiveImage() == null) {
            video.setThumb(new UMImage((Activity) mContext, R.mipmap.applogo));
        } else {
            video.setThumb(new UMImage((Activity) mContext, shareParams.getLiveImage()));
        }
        video.setTitle(shareParams.getTitle());
        video.setDescription(shareParams.getDescription());

        // Kept only for shareStatistics, which reads them later when a share succeeds.
        mLiveId = shareParams.getLiveId();
        mUserId = shareParams.getUserId();
    }

    /**
     * Every id is looked up in mRelView, so the panel layout must contain all six ids. A missing
     * id makes findViewById return null, and the following setOnClickListener then throws.
     */
    private void initViews() {

        // Created once, not per share, so every callback of shareListener shows and closes the
        // same instance.
        dialog = new ProgressDialog(mContext);

        mWeixin = mRelView.findViewById(R.id.id_weixin);
        mWeixin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hiding the panel before the share starts removes it whatever the outcome,
                // whether success, failure or cancel.
                mRelView.setVisibility(View.GONE);
                // shareListener is already set at this point, because field initializers run
                // before the constructor body that calls initViews.
                new ShareAction((Activity) mContext).withMedia(video)
                        .setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).share();
            }
        });

        mWxFriends = mRelView.findViewById(R.id.id_wx_friend);
        mWxFriends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mRelView.setVisibility(View.GONE);
                new ShareAction((Activity) mContext).withMedia(video)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).share();
            }
        });

        mQQ = mRelView.findViewById(R.id.id_qq);
        mQQ.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mRelView.setVisibility(View.GONE);
                new ShareAction((Activity) mContext).withMedia(video)
                        .setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).share();
            }
        });

        mQQZone = mRelView.findViewById(R.id.id_qq_zone);
        mQQZone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mRelView.setVisibility(View.GONE);
                new ShareAction((Activity) mContext).withMedia(video)
                        .setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).share();
            }
        });

        mWeibo = mRelView.findViewById(R.id.id_weibo);
        mWeibo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mRelView.setVisibility(View.GONE);
                new ShareAction((Activity) mContext).withMedia(video)
                        .setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).share();
            }
        });

        mHiddenBtn = mRelView.findViewById(R.id.id_hidden_share_layout);
        mHiddenBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mRelView.setVisibility(View.GONE);
            }
        });
    }

    //分享统计
    public void shareStatistics() {
        // The ids are appended by plain concatenation with no encoding, and a null id becomes the
        // text null. Any question mark or separator before lid must already be part of the
        // Constants prefix.
        String url = Constants.shareStatisticsUrl + "lid=" + mLiveId + "&uid=" + mUserId;
        Log.i(TAG, url);
        OkHttpManager.getInstance().getRequest(url, new LoadCallback<String>(mContext) {
            // Left empty. The String body is handled in onSuccess.
            @Override
            protected void onResponse(Response response) {

            }

            @Override
            protected void onSuccess(Call call, Response response, String data) {
                Log.i(TAG, data);
                try {
                    // Reads only status and ignores its value. A body that is not a JSON object,
                    // or that lacks status, throws JSONException, which is printed and otherwise
                    // ignored.
                    JSONObject jsonObject = new JSONObject(data);
                    String status = jsonObject.get("status").toString();
                    //不做任何处理
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            protected void onError(Call call, int code, Exception e) {
                // The base LoadCallback handling runs first, and then only the code is logged.
                super.onError(call, code, e);
                Log.e(TAG, "onError:" + code);
            }
        });
    }

    /**
     * Callbacks for every share this component starts. onStart shows the dialog, and each of the
     * other three closes it, so no outcome leaves it showing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
            SocializeUtils.safeShowDialog(dialog);
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Only a successful share reaches shareStatistics. Failed and cancelled shares are
            // never counted.
            Toast.makeText(mContext, "谢谢您的分享", Toast.LENGTH_LONG).show();
            SocializeUtils.safeCloseDialog(dialog);
            //分享统计
            shareStatistics();

        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            SocializeUtils.safeCloseDialog(dialog);
            // The toast appends the Throwable's message, which reads as null when the Throwable
            // has none.
            Toast.makeText(mContext, "分享失败" + t.getMessage(), Toast.LENGTH_LONG).show();

        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            // Cancel closes the dialog just as success and failure do.
            SocializeUtils.safeCloseDialog(dialog);
            Toast.makeText(mContext, "谢谢！", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Maps a platform to the styles it accepts through an if-else chain. The chain compares by
     * reference, which is exact for enum constants, and the first matching branch wins. Example:
     * SINA yields seven entries starting TEXT, TEXTANDIMAGE, while POCKET yields only WEB00.
     */
    private void initStyles(SHARE_MEDIA platform) {
        // Clearing first makes the list reflect only this call. A platform not named below, or
        // null, leaves it empty.
        styles.clear();
        // QQ adds no plain TEXT style, unlike QZONE just below.
        if (platform == SHARE_MEDIA.QQ) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.QZONE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);

            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.SINA) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.TEXTANDIMAGE);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.WEIXIN) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
            styles.add(ShareStyle.EMOJI);
            styles.add(ShareStyle.MINAPP);
        } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.WEIXIN_FAVORITE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.TENCENT) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.DOUBAN) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.TEXTANDIMAGE);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.RENREN) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.TEXTANDIMAGE);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.ALIPAY) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);

        } else if (platform == SHARE_MEDIA.FACEBOOK) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.FACEBOOK_MESSAGER) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.TWITTER) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.EMAIL) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.SMS) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.YIXIN) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.YIXIN_CIRCLE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.LAIWANG) {
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.LAIWANG_DYNAMIC) {
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.INSTAGRAM) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
        } else if (platform == SHARE_MEDIA.PINTEREST) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
        } else if (platform == SHARE_MEDIA.TUMBLR) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);

        } else if (platform == SHARE_MEDIA.LINE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
        } else if (platform == SHARE_MEDIA.WHATSAPP) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.KAKAO) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.GOOGLEPLUS) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.EVERNOTE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.YNOTE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.FLICKR) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
        } else if (platform == SHARE_MEDIA.LINKEDIN) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.POCKET) {
            // WEB00 is added only here. Every other web entry uses WEB11.
            styles.add(ShareStyle.WEB00);
        } else if (platform == SHARE_MEDIA.FOURSQUARE) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
        } else if (platform == SHARE_MEDIA.MORE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.TEXTANDIMAGE);
        } else if (platform == SHARE_MEDIA.DINGTALK) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.VKONTAKTE) {
            styles.add(ShareStyle.TEXT);
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
            styles.add(ShareStyle.WEB11);
            styles.add(ShareStyle.MUSIC11);
            styles.add(ShareStyle.VIDEO11);
        } else if (platform == SHARE_MEDIA.DROPBOX) {
            styles.add(ShareStyle.IMAGELOCAL);
            styles.add(ShareStyle.IMAGEURL);
        }
    }

}
