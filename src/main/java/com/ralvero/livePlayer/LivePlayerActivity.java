/*
 * Shows a live stream to a viewer together with the room's chat, audience count, follow button,
 * sharing and gifts. onCreate reads every room and user value from the intent's "params" JSON into
 * mPlayerEntity, builds the header and listeners, asks the server for the follow status, and then
 * joins the chat room. Only a successful join triggers the member recount, the entry message,
 * conversation loading, message list setup and finally playback; a failed join shows a toast and
 * closes the screen. Incoming chat messages and room membership changes reach this activity
 * through its own message listener and an inner room listener, and onDestroy removes both. Network
 * and chat callbacks post their view updates with runOnUiThread, member fetches run on a
 * single-thread executor, and isMessageListInited keeps list refreshes from running before the
 * list is set up.
 */
package com.ralvero.livePlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.ralvero.Constants;
import com.ralvero.R;
import com.ralvero.chat.ChatMessageList;
import com.ralvero.chat.CustomChatRowProvider;
import com.ralvero.components.gift.GiftComponent;
import com.ralvero.components.share.ShareComponent;
import com.ralvero.components.share.ShareParams;
import com.ralvero.okhttp.LoadCallback;
import com.ralvero.okhttp.OkHttpManager;
import com.ralvero.util.ScreenUtils;
import com.ralvero.widgets.BDCloudVideoView;
import com.ralvero.widgets.RoundImageView;
import com.google.android.flexbox.FlexboxLayout;
import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.umeng.socialize.UMShareAPI;
import com.yescpu.keyboardchangelib.KeyboardChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;

import org.dync.giftlibrary.GiftControl;
import org.dync.giftlibrary.widget.CustormAnim;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间（拉流播放）页面
 */
public class LivePlayerActivity extends AppCompatActivity implements KeyboardChangeListener.KeyBoardListener, EMMessageListener {
    private final static String TAG = "LivePlayerActivity";


    /**
     * Reports soft keyboard show and hide events to onKeyboardChange, which swaps the action
     * buttons for the send bar.
     */
    private KeyboardChangeListener mKeyboardChangeListener;

    private RoundImageView mAnchorImage = null;
    private TextView mAnchorName = null;
    private TextView mAnchorCharm = null;
    private TextView mAudiencesCount = null;
    private TextView hostId = null;

    private ChatMessageList mEmChatList = null;
    private EditText mInputText = null;

    private ImageButton mGiftBtn = null;
    private ImageButton mCloseLiveBtn = null;
    private Button mFollowBtn = null;

    private FlexboxLayout mActionLayout = null;
    private FlexboxLayout mSendContainer = null;
    private Button mSendBtn = null;

    private RelativeLayout mShareLayout = null;
    private RelativeLayout mGiftLayout = null;

    /**
     * Screen width in pixels, read once in onCreate and used to size the chat input when the
     * keyboard opens.
     */
    private int mScreenWidth;
    private ImageButton mShareImgBtn;
    /**
     * Rebuilt from scratch on each gift load; every entry is a map with the keys id, img, name and
     * price, in the shape GiftComponent receives.
     */
    private List<Map<String, Object>> dataList;

    /**
     * Starts with the intent values, then collects later state such as the follow status and the
     * gift balance; the same instance is handed to GiftComponent.
     */
    private LivePlayerEntity mPlayerEntity = new LivePlayerEntity();

    private BDCloudVideoView mVideoView = null;

    /**
     * Configured once in initGiftControl and passed to every GiftComponent built by loadGiftData.
     */
    private GiftControl mGiftControl;

    /**
     * Stays null until the first onResume, which is why onDestroy checks it before removing it.
     */
    private ChatRoomListener mChatRoomListener;

    protected SwipeRefreshLayout swipeRefreshLayout;
    private InputMethodManager inputManager;
    /**
     * Assigned only in onConversationInit, which runs after the room is joined; onMessageReceived
     * uses it to mark messages as read.
     */
    private EMConversation conversation;
    // Runs the member refetches one after another, so their clear and addAll do not interleave.
    private ExecutorService fetchQueue = Executors.newSingleThreadExecutor();

    // 消息列表是否已初始化
    private boolean isMessageListInited;
    /**
     * Number of messages the conversation should hold when it first opens; onConversationInit tops
     * up from the local database to this count.
     */
    private int pagesize = 20;
    protected ListView listView;

    /**
     * Synchronized because it is filled on the fetchQueue thread and read on the UI thread when
     * the audience count is shown.
     */
    private List<String> memberList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The order of steps matters: the intent values must be parsed before initUIElement fills the
     * header from them, the views must exist before listeners and the chat list are wired to them,
     * and joinChatRoom comes last because its success path uses all of these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires requestFeature to be called before setContentView, so this line has to
        // stay above it.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        getIntentParams();

        setContentView(R.layout.activity_live_player);

        initUIElement();

        // Asynchronous; the button text is corrected whenever the reply arrives, which may be
        // after the user has already seen the value from the intent.
        getFllowStatus();

        initListeners();

        initGiftControl();

        initChatRoom(); //初始环信聊天

        joinChatRoom(); //加入环信chatRoom
    }

    /**
     * The chat list is refreshed only after onMessageListInit has run, because mEmChatList.init
     * happens after the room join succeeds, not during onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isMessageListInited){
            mEmChatList.refresh();
        }
        EMClient.getInstance().chatManager().addMessageListener(this);

        // The listener is created and registered on the first resume only, so the one that
        // onDestroy removes is the only one.
        if (mChatRoomListener == null) {
            mChatRoomListener = new ChatRoomListener();
            EMClient.getInstance().chatroomManager().addChatRoomChangeListener(mChatRoomListener);
        }
    }

    /**
     * Stops playback, leaves the chat room and unregisters both listeners, so no callbacks reach
     * this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();

        mVideoView.stopPlayback();

        EMClient.getInstance().chatroomManager().leaveChatRoom(mPlayerEntity.getChatRoomId());
        if (mChatRoomListener != null) {
            EMClient.getInstance().chatroomManager().removeChatRoomListener(mChatRoomListener);
        }

        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    //拿到页面初始化参数
    private void getIntentParams() {
        String params = getIntent().getStringExtra("params");

        try {
            JSONObject param = new JSONObject(params);
            mPlayerEntity.setUserId(param.getString("userId"));
            mPlayerEntity.setUserName(param.getString("userName"));
            mPlayerEntity.setUserStar(param.getString("userStar"));
            mPlayerEntity.setUserHeadImage(param.getString("userHeadImage"));
            mPlayerEntity.setLiveRoomId(param.getString("liveRoomId"));
            mPlayerEntity.setChatRoomId(param.getString("chatRoomId"));
            mPlayerEntity.setStream(param.getString("stream"));
            mPlayerEntity.setHostId(param.getString("hostId"));
            mPlayerEntity.setHostCharm(param.getString("hostCharm"));
            mPlayerEntity.setHostImage(param.getString("hostImage"));
            mPlayerEntity.setHostName(param.getString("hostName"));
            mPlayerEntity.setLiveTitle(param.getString("liveTitle"));
            mPlayerEntity.setPlayUrl(param.getString("playUrl"));
            mPlayerEntity.setFollowStatus(param.getString("isFollow"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views and fills the header from mPlayerEntity, so getIntentParams must already
     * have run. The head image download starts here and sets the bitmap later on the UI thread.
     */
    private void initUIElement() {
        mVideoView = findViewById(R.id.id_play_view);

        mFollowBtn = findViewById(R.id.id_follow_button); //关注按钮

        mAnchorImage = findViewById(R.id.id_anchor_image); //主播头像
        loadAnchorHeadImage();
        mAnchorName = findViewById(R.id.id_anchor_name); //主播名字
        mAnchorName.setText(mPlayerEntity.getHostName());
        mAudiencesCount = findViewById(R.id.id_audiences_number);    //观众数

        mAnchorCharm = findViewById(R.id.id_charm_value);    //魅力值
        mAnchorCharm.setText("魅力值: " + mPlayerEntity.getHostCharm());

        hostId = findViewById(R.id.id_value);    //主播ID
        hostId.setText(mPlayerEntity.getHostId());

        mInputText = findViewById(R.id.id_input);    //输入聊天文字input

        mShareImgBtn = findViewById(R.id.id_share);   //分享按钮

        mCloseLiveBtn = findViewById(R.id.id_close);  //关闭直播

        mShareLayout = findViewById(R.id.id_share_layout); //分享布局

        mGiftLayout = findViewById(R.id.id_gift_layout);   //礼物布局

        mGiftBtn = findViewById(R.id.id_present);  //送礼按钮

        mActionLayout = findViewById(R.id.id_actions); //操作按钮布局

        mSendContainer = findViewById(R.id.id_send_container); //发送消息布局

        mSendBtn = findViewById(R.id.id_send_msg); //发送消息按钮
    }


    /**
     * Asks the server whether this user follows the host of this live room, sending lid and uid. A
     * reply whose status is "fail" shows its errmsg; any other status reads data.status, for
     * example {"status":"ok","data":{"status":"1"}} stores "1" and sets the button to 已关注, while
     * any other value shows 关注.
     */
    private void getFllowStatus() {
        String url = Constants.getAuchorFollowUrl + "lid=" + mPlayerEntity.getLiveRoomId() + "&uid=" + mPlayerEntity.getUserId();

        Log.i(TAG, url);

        OkHttpManager.getInstance().getRequest(url, new LoadCallback<String>(LivePlayerActivity.this) {
            @Override
            protected void onError(Call call, int error_code, Exception e) {
                super.onError(call, error_code, e);

                Log.e(TAG, "onError:" + error_code);
            }

            @Override
            protected void onResponse(Response response) {

            }

            @Override
            protected void onSuccess(Call call, Response response, final String data) {
                Log.i(TAG, "关注状态：" + data);

                try {
                    final JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.get("status").toString().equals("fail")) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    String errmsg = jsonObj.get("errmsg").toString();
                                    Toast.makeText(LivePlayerActivity.this, errmsg, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        final String status = ((JSONObject) jsonObj.get("data")).get("status").toString();
                        // Stored so that doFollowAction can skip the follow request once the value
                        // is "1".
                        mPlayerEntity.setFollowStatus(status);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (status.equals("1")) {
                                    mFollowBtn.setText("已关注");
                                } else {
                                    mFollowBtn.setText("关注");
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Runs only from the successful room join. It routes the volume keys to the media stream, sets
     * a small probe size, cache and buffer, and turns on frame chasing before it opens the stream.
     */
    private void startPlay() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The stream is played as media, with the audio manager in its normal mode.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        mVideoView.setVideoScalingMode(2);

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                Toast.makeText(LivePlayerActivity.this, "发生错误，请检查网络和主播推流是否成功", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        mVideoView.setMaxProbeTime(50); // 50ms
        mVideoView.setMaxCacheSizeInBytes(60 * 1024); // 设置60KB的缓存大小
        mVideoView.setBufferTimeInMs(200); // 缓冲区设置为0.2秒
        mVideoView.setMaxProbeSize(32 * 1024); // 设置32KB的探测大小
        mVideoView.toggleFrameChasing(true);

        // doShare builds the same address from livePlayUrl and the stream name, so both depend on
        // getStream.
        String playUrl = Constants.livePlayUrl + mPlayerEntity.getStream();
        Log.i(TAG, "播放地址 : " + playUrl);
        mVideoView.setVideoPath(playUrl);
        mVideoView.start();
    }


    /**
     * Returns without a request when the host image URL is null or empty. The bitmap is decoded in
     * the download callback and only set on the view on the UI thread; BitmapFactory returns null
     * for data it cannot decode, which leaves the view without an image.
     */
    private void loadAnchorHeadImage() {
        Log.i(TAG, "" + mPlayerEntity.getHostImage());

        if (mPlayerEntity.getHostImage() == null || mPlayerEntity.getHostImage().length() <= 0)  return;

        OkHttpManager.getInstance().asynDownloadFile(mPlayerEntity.getHostImage(), null, new LoadCallback<String>(LivePlayerActivity.this) {
            @Override
            protected void onResponse(Response response) {
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAnchorImage.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            protected void onSuccess(Call call, Response response, String data) {

            }
        });
    }


    /**
     * Wires the buttons and the keyboard listener; every view used here must already have been
     * found by initUIElement.
     */
    private void initListeners() {
        mFollowBtn.setOnClickListener(new View.OnClickListener() {    //点击关注
            @Override
            public void onClick(View view) {
                doFollowAction();
            }
        });
        mSendBtn.setOnClickListener(new View.OnClickListener() {    //点击发送消息到环信服务器
            @Override
            public void onClick(View view) {
                Log.i(TAG, mInputText.getText().toString());
                // Typed chat uses the message type "chat", while the entry notice from
                // joinChatRoom uses "autoMsg"; the input is cleared right after the send call
                // returns.
                sendEMMessage(mInputText.getText().toString(), mPlayerEntity.getChatRoomId(), "chat"); //发送消息

                mInputText.setText("");
            }
        });
        mCloseLiveBtn.setOnClickListener(new View.OnClickListener() {   //点击关闭直播
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mShareImgBtn.setOnClickListener(new View.OnClickListener() {    //点击分享
            @Override
            public void onClick(View v) {
                // The share layout is made visible first, and a new ShareComponent is built for it
                // on every tap.
                mShareLayout.setVisibility(View.VISIBLE);
                doShare();
            }
        });
        mGiftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gift data is fetched again on every tap, and each reply builds a fresh
                // GiftComponent from the new list.
                mGiftLayout.setVisibility(View.VISIBLE);

                loadGiftData();
            }

        });

        mKeyboardChangeListener = new KeyboardChangeListener(this);
        mKeyboardChangeListener.setKeyBoardListener(this);
    }

    /**
     * The gift layout must already be inflated, so this runs after setContentView.
     */
    private void initGiftControl() {
        LinearLayout giftParent = findViewById(R.id.ll_gift_parent);
        mGiftControl = new GiftControl(this);
        mGiftControl.setGiftLayout(giftParent, 3);
        mGiftControl.setHideMode(false);
        mGiftControl.setCustormAnim(new CustormAnim());
    }

    /**
     * Does nothing when the stored status is already "1". Otherwise it sends lid, uid and fuid
     * (the host id); on a reply other than "fail" it stores "1" before updating the button, so
     * later taps make no request.
     */
    private void doFollowAction() {
        if (mPlayerEntity.getFollowStatus().equals("1")) return;

        String url = Constants.followAuchorUrl + "lid=" + mPlayerEntity.getLiveRoomId() + "&uid=" + mPlayerEntity.getUserId() + "&fuid=" + mPlayerEntity.getHostId();
        OkHttpManager.getInstance().getRequest(url, new LoadCallback<String>(LivePlayerActivity.this) {
            @Override
            protected void onError(Call call, int error_code, Exception e) {
                super.onError(call, error_code, e);

                Log.e(TAG, "onError:" + error_code);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LivePlayerActivity.this, R.string.string_net_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            protected void onResponse(Response response) {
            }

            @Override
            protected void onSuccess(Call call, Response response, final String data) {
                Log.i(TAG, "关注结果：" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.get("status").toString().equals("fail")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LivePlayerActivity.this, R.string.string_net_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        mPlayerEntity.setFollowStatus("1");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFollowBtn.setText("已关注");
                                Toast.makeText(LivePlayerActivity.this, "关注成功！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Unlike the other requests, this URL adds its own "?" before uid. The reply is parsed on the
     * UI thread: its money becomes the stored balance, and each data item is renamed so that
     * picture becomes img, title becomes name and count becomes price; for example
     * {"id":3,"picture":"p","title":"t","count":10} gives {id=3, img=p, name=t, price=10}.
     */
    private void loadGiftData() {
        final String url = Constants.getGiftUrl + "?" + "uid=" + mPlayerEntity.getUserId();
        OkHttpManager.getInstance().getRequest(url, new LoadCallback<String>(LivePlayerActivity.this) {
            @Override
            protected void onResponse(Response response) {

            }

            @Override
            protected void onSuccess(Call call, Response response, final String data) {
                Log.i(TAG, "loadGiftData:" + data);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            JSONArray jsonArray = (JSONArray)jsonObject.get("data");
                            dataList = new ArrayList<>();

                            final String money = jsonObject.get("money").toString();
                            mPlayerEntity.setBalance(money);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each array element is turned back into text and parsed again as
                                // its own object.
                                String gift = jsonArray.get(i).toString();

                                JSONObject item = new JSONObject(gift);
                                Map<String, Object> mGiftData = new HashMap<String, Object>();
                                mGiftData.put("id", item.get("id"));
                                mGiftData.put("img", item.get("picture"));
                                mGiftData.put("name", item.get("title"));
                                mGiftData.put("price", item.get("count"));

                                dataList.add(mGiftData);
                            }

                            // isMessageListInited is passed as a Java boolean, so GiftComponent
                            // gets its value at this moment and does not see later changes.
                            new GiftComponent(LivePlayerActivity.this, mGiftLayout, dataList, mEmChatList, mGiftControl, mPlayerEntity, isMessageListInited);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Shares the live play URL with a fixed title and description through a new ShareComponent on
     * each call.
     */
    private void doShare() {
        ShareParams shareParams = new ShareParams();
        shareParams.setTitle("直播分享");
        shareParams.setLiveUrl(Constants.livePlayUrl + mPlayerEntity.getStream());
        shareParams.setDescription("正在直播 主播喊您一起互动畅所欲言更多惊喜 点击进入瞧瞧！");
        new ShareComponent(this, mShareLayout, shareParams);
    }

    /**
     * Forwarded to UMShareAPI so that share results returned by other apps reach the share
     * component.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the keyboard opens, the input width is the screen minus 24dp minus a fifth of the
     * screen: at 1080 px with 24dp equal to 72 px, 1080 − 72 − 216 gives 792 px. When it closes,
     * the width expression is multiplied by 0 and comes to 0.
     */
    @Override
    public void onKeyboardChange(boolean isShow, int keyboardHeight) {
        if (isShow) {   //弹出聊天框
            mActionLayout.setVisibility(View.GONE);
            mSendContainer.setVisibility(View.VISIBLE);

            // The double result is truncated by the int cast, so 791.6 would become 791.
            mInputText.setWidth((int) (mScreenWidth - ScreenUtils.dp2px(this, 24) - mScreenWidth * 0.2));
        } else {    //隐藏聊天框
            mActionLayout.setVisibility(View.VISIBLE);
            mSendContainer.setVisibility(View.GONE);

            mInputText.setWidth((mScreenWidth - ScreenUtils.dp2px(this, 24)) * 0);
        }
    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyboard() {
        if ((getWindow().getAttributes().softInputMode) != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Takes the list and refresh views from the message list and gets the input manager; the
     * list's content is set up later in onMessageListInit, once the room has been joined.
     */
    private void initChatRoom() {
        mEmChatList = findViewById(R.id.id_message_list);
        listView = mEmChatList.getListView();
        swipeRefreshLayout = mEmChatList.getSwipeRefreshLayout();
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * On success, the work runs on the UI thread in a fixed order: recount members, post the entry
     * notice, load the conversation, initialise the list, then start playback. On failure the
     * screen shows a toast and finishes, so playback never starts without a joined room.
     */
    private void joinChatRoom() {
        EMClient.getInstance().chatroomManager().joinChatRoom(mPlayerEntity.getChatRoomId(), new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom emChatRoom) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "加入聊天室成功");
                        updateRoom();

                        String msg = mPlayerEntity.getUserName() + "进入了直播室";
                        // The list is not yet initialised on the first join, so sendEMMessage
                        // saves and sends this notice but skips its list refresh.
                        sendEMMessage(msg, mPlayerEntity.getChatRoomId(), "autoMsg");

                        onConversationInit();
                        onMessageListInit();

                        startPlay();
                    }
                });
            }

            @Override
            public void onError(int i, final String s) {
                Log.i(TAG, "join room errorMsg : " + s);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LivePlayerActivity.this, R.string.string_join_chatroom_failure, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Gets the chat room conversation, creating it if needed, marks it as read, and fills it up to
     * pagesize messages. For example, with 5 messages loaded and 100 stored, 15 older messages are
     * loaded from before the oldest one held.
     */
    protected void onConversationInit(){
        // 获取当前conversation对象
        conversation = EMClient.getInstance().chatManager().getConversation(mPlayerEntity.getChatRoomId(), EaseCommonUtils.getConversationType(EaseConstant.CHATTYPE_CHATROOM), true);
        // 所有消息标记为已读
        conversation.markAllMessagesAsRead();

        // 获取此会话已加载的消息
        final List<EMMessage> messages = conversation.getAllMessages();
        int currentCount = messages != null ? messages.size() : 0;
        // 已加载的消息不足一页时，从数据库补充加载
        if (currentCount < conversation.getAllMsgCount() && currentCount < pagesize) {
            // 获取已经在列表中的最上边一条消息id
            String msgId = null;
            // With no messages in memory the id stays null and the load is not anchored to an
            // existing message.
            if (messages != null && messages.size() > 0) {
                msgId = messages.get(0).getMsgId();
            }
            conversation.loadMoreMsgFromDB(msgId, pagesize - currentCount);
        }
    }

    /**
     * The flag is set only after init, so onResume and sendEMMessage begin refreshing the list
     * from this point on. The touch listener returns false, so the list still scrolls while each
     * touch also hides the keyboard.
     */
    private void onMessageListInit() {
        mEmChatList.init(mPlayerEntity.getChatRoomId(), EaseConstant.CHATTYPE_CHATROOM, new CustomChatRowProvider());
        mEmChatList.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }

        });
        isMessageListInited = true;
    }

    // 根据环信服务器更新聊天室
    protected void updateRoom() {
        Log.i(TAG, "updateRoom");
        // The member fetch runs on fetchQueue's thread, and the result is posted back to the
        // UI thread from finally. The count is therefore refreshed even when a fetch throws, using
        // whatever members were gathered before the failure.
        fetchQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMCursorResult<String> result = new EMCursorResult<>();
                    // Clearing before paging keeps a repeated count from adding the same members
                    // twice.
                    memberList.clear();
                    do {
                        // Pages through the members 20 at a time, passing the previous cursor,
                        // until the server returns an empty cursor; for example 45 members take
                        // pages of 20, 20 and 5.
                        result = EMClient.getInstance().chatroomManager().fetchChatRoomMembers(mPlayerEntity.getChatRoomId(), result.getCursor(), 20);
                        memberList.addAll(result.getData());
                    } while (!TextUtils.isEmpty(result.getCursor()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "updateRoom Exception");
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "updateRoom finally");
                            Log.i(TAG, "member人数=" + memberList.size());
                            // The displayed count is the member list size plus one, so 45 fetched
                            // members show as 46人.
                            mAudiencesCount.setText(String.valueOf(memberList.size() + 1) + "人");
                        }
                    });
                }
            }
        });
    }

    /**
     * A message counts as belonging to this room when its target (for group and room messages) or
     * its sender, its recipient or its conversation id equals the room id; such messages refresh
     * the list and are marked read through conversation, and any others go to the notifier.
     */
    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        Log.i(TAG, "onMessageReceived");
        for (EMMessage message : messages) {
            Log.i(TAG, "message=" + messages.toString());
            String username = null;
            // 群组消息
            if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                username = message.getTo();
            } else {
                // 单聊消息
                username = message.getFrom();
            }
            Log.i(TAG, "username:" + username);
            // 如果是当前直播间的聊天室的消息，设置为已读,并刷新消息列表
            if ((username.equals(mPlayerEntity.getChatRoomId())) || (message.getTo().equals(mPlayerEntity.getChatRoomId())) || (message.conversationId().equals(mPlayerEntity.getChatRoomId()))) {
                Log.i(TAG, "mEmChatList.refreshSelectLast");
                mEmChatList.refreshSelectLast();
                Log.i(TAG, "mEmChatList.refreshSelectLast2");
                conversation.markMessageAsRead(message.getMsgId());
            } else {
                // 其他会话的消息走通知栏提示
                EaseUI.getInstance().getNotifier().onNewMsg(message);
            }
        }
    }

    // 定义一个发送EMMessage消息到服务器
    private void sendEMMessage(String content, String toChatId, String type) {
        Log.i(TAG, "sendEMMessage");
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatId);
        // 设置扩展属性
        message.setAttribute("msgType", type);
        message.setAttribute("userStar", mPlayerEntity.getUserStar());
        message.setAttribute("userName", mPlayerEntity.getUserName());
        // 如果是群聊，设置chattype，默认是单聊
        message.setChatType(EMMessage.ChatType.ChatRoom);
        EMClient.getInstance().chatManager().saveMessage(message);

        EMClient.getInstance().chatManager().sendMessage(message);
        // 刷新ui
        if (isMessageListInited) {
            mEmChatList.refreshSelectLast();
        }
    }

    /**
     * A destroyed room ends the screen, and a member joining or leaving triggers a full recount
     * through updateRoom. None of the handlers checks roomId, and the remaining callbacks do
     * nothing.
     */
    private class ChatRoomListener implements EMChatRoomChangeListener {

        @Override
        public void onChatRoomDestroyed(String roomId, String roomName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LivePlayerActivity.this, "直播结束，谢谢！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }

        @Override
        public void onMemberJoined(String roomId, final String participant) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onMemberJoined:" + participant);
                    updateRoom();
                }
            });
        }

        @Override
        public void onMemberExited(String roomId, String roomName, final String participant) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onMemberExited:" + participant);
                    updateRoom();
                }
            });
        }

        @Override
        public void onRemovedFromChatRoom(String roomId, String roomName, String participant) {

        }

        @Override
        public void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {

        }

        @Override
        public void onMuteListRemoved(String chatRoomId, List<String> mutes) {

        }

        @Override
        public void onAdminAdded(String chatRoomId, String admin) {

        }

        @Override
        public void onAdminRemoved(String chatRoomId, String admin) {

        }

        @Override
        public void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner) {

        }

        @Override
        public void onAnnouncementChanged(String chatRoomId, String announcement) {

        }

    }


    /**
     * Left empty; these callbacks exist only because EMMessageListener requires them, and this
     * screen acts only on ordinary received messages.
     */
    @Override
    public void onCmdMessageReceived(List<EMMessage> list) {

    }

    @Override
    public void onMessageRead(List<EMMessage> list) {

    }

    @Override
    public void onMessageDelivered(List<EMMessage> list) {

    }

    @Override
    public void onMessageRecalled(List<EMMessage> list) {

    }

    @Override
    public void onMessageChanged(EMMessage emMessage, Object o) {

    }
}
