/*
 * Runs a gift panel inside a live stream view. It binds widgets from a supplied layout and shows a
 * selectable gift grid. Each send press plays a gift animation locally, asks the server to charge
 * the gift, and on success updates the balance and announces the gift in the chat room. The grid
 * click handler and the send handler share mSelectId, isChange and mGiftNum, so repeated sends of
 * one gift count as a combo. initView must run before the other two init methods, because they use
 * the widgets it looks up.
 */
package com.ralvero.components.gift;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvero.Constants;
import com.ralvero.R;
import com.ralvero.chat.ChatMessageList;
import com.ralvero.livePlayer.GiftGridAdapter;
import com.ralvero.livePlayer.LivePlayerEntity;
import com.ralvero.okhttp.LoadCallback;
import com.ralvero.okhttp.OkHttpManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.dync.giftlibrary.GiftControl;
import org.dync.giftlibrary.util.ThreadUtil;
import org.dync.giftlibrary.widget.GiftModel;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftComponent extends RelativeLayout {
    private static final String TAG = "GiftComponent";
    private Context mContext = null;
    private RelativeLayout mView = null;
    private ImageButton mCloseBtn = null;
    private TextView mBalance = null;   //余额
    private GridView mGiftGrid = null;
    private Button mSendGift = null;
    /**
     * Each map is indexed by grid position through mSelectId and read for the keys "id", "name",
     * "img" and "price"; a missing key makes toString throw.
     */
    private List<Map<String, Object>> mGiftList = null;
    private String mGifturl = "";
    private String mGiftName = "";
    private String mGiftPrice = "";
    /**
     * -1 means nothing is chosen, and the send button refuses to act until a grid click sets a
     * position.
     */
    private int mSelectId = -1;
    private GiftGridAdapter mAdapter;
    /**
     * True when a different gift has been picked since the last send, so the next send restarts
     * the count and is flagged as the start of a combo.
     */
    private boolean isChange = false;
    private GiftModel mGiftModel;
    /**
     * Consecutive sends of the selected gift; for example, picking position 2 and pressing send
     * three times gives 1, 2, 3, and picking position 5 then resets it.
     */
    private int mGiftNum = 0;
    /**
     * Decides whether sendEMMessage may refresh mEmChatList after sending.
     */
    private boolean isMessageListInited = false;
    private ChatMessageList mEmChatList = null;
    private LivePlayerEntity liveParams;
    private GiftControl mGiftControl;

    /**
     * Uses an already inflated layout passed in as view rather than inflating one, and starts with
     * no selection and a zero count.
     */
    public GiftComponent(Context context,
                         RelativeLayout view,
                         List<Map<String, Object>> giftlist,
                         ChatMessageList emChatList,
                         GiftControl giftControl,
                         LivePlayerEntity params,
                         boolean messageListInited) {
        super(context);
        mContext = context;
        mView = view;
        mEmChatList = emChatList;
        mGiftList = giftlist;
        mGiftControl = giftControl;
        liveParams = params;
        isMessageListInited = messageListInited;
        mSelectId = -1;
        mGiftNum = 0;
        isChange = false;
        initView();
        initGiftGridView();
        initListeners();
    }

    private void initView() {
        mCloseBtn = mView.findViewById(R.id.id_close_gift);
        mBalance = mView.findViewById(R.id.id_balance);
        // This balance comes from the entry parameters and is replaced by the server's "money"
        // value after each accepted gift.
        mBalance.setText("余额：" + liveParams.getBalance() + "钻石");
        mGiftGrid = mView.findViewById(R.id.id_gift_list);
        mSendGift = mView.findViewById(R.id.id_send_gift_button);
    }

    /**
     * Only the id travels as an attribute, while price and name appear only in the text; the
     * message is saved to the local chat store and then sent to the room.
     */
    private void sendEMMessage(String id, String price, String name) {
        Log.i(TAG, "sendEMMessage");
        String msgContent = liveParams.getUserName() + "向主播送了一件价值为" + price + "钻石的" + name;
        EMMessage message = EMMessage.createTxtSendMessage(msgContent, liveParams.getChatRoomId());
        //增加自己特定的属性，别人可以获取这个属性，然后做想做的动作
        message.setAttribute("msgType", "gift");
        message.setAttribute("userStar", liveParams.getUserStar());
        message.setAttribute("userName", liveParams.getUserName());
        message.setAttribute("giftId", id);
        message.setChatType(EMMessage.ChatType.ChatRoom);
        EMClient.getInstance().chatManager().saveMessage(message);
        EMClient.getInstance().chatManager().sendMessage(message);
        // Without this flag the list is left alone, so the new message shows only when the list
        // next loads.
        if (isMessageListInited)
            mEmChatList.refreshSelectLast();
    }

    private void initGiftGridView() {
        mAdapter = new GiftGridAdapter(mContext, mGiftList);
        mGiftGrid.setAdapter(mAdapter);
        mGiftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Repaints every grid child so that only the clicked position shows the checked
                // background. The children are the visible cells, from the first visible position.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);
                    if (position == parent.getFirstVisiblePosition() + i) {
                        // Clicking the already selected gift keeps the count and isChange, so its
                        // combo continues; any other position zeroes the count and flags a change.
                        if (position != mSelectId) {
                            mGiftNum = 0;
                            isChange = true;
                        }
                        mSelectId = position;
                        v.setBackgroundResource(R.drawable.bg_live_gift_checked);
                    } else {
                        v.setBackgroundResource(R.drawable.bg_live_gift_unchecked);
                    }
                }
            }
        });
    }

    private void initListeners() {
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the panel; selection and count survive, so reopening and sending the
                // same gift continues the combo.
                mView.setVisibility(GONE);
            }
        });

        mSendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectId < 0) {
                    Toast.makeText(mContext, "请选择礼物！", Toast.LENGTH_LONG).show();
                    return;
                }
                // The gift of this press, for the chat announcement after the server's answer.
                final Map<String, Object> gift = mGiftList.get(mSelectId);
                // The first send after a change counts as 1, and every later press of the same
                // gift adds one.
                if (isChange) {
                    mGiftNum = 1;
                } else {
                    mGiftNum++;
                }
                mGiftModel = new GiftModel();
                //保存当前礼物信息
                mGiftModel.setGiftId(mGiftList.get(mSelectId).get("id").toString())
                        .setGiftName(mGiftList.get(mSelectId).get("name").toString())
                        .setGiftCount(mGiftNum)
                        .setGiftPic(mGiftList.get(mSelectId).get("img").toString())
                        .setSendUserId(liveParams.getUserId())
                        .setSendUserName(liveParams.getUserName())
                        .setSendUserPic(liveParams.getUserHeadImage())
                        .setSendGiftTime(System.currentTimeMillis())
                        .setCurrentStart(isChange);

                // The animation is queued before the server request, so it plays even if the
                // server later rejects the gift or the reply cannot be parsed.
                mGiftControl.loadGift(mGiftModel);

                if (isChange) {
                    // 第一次需要将连击的数字先设置为一
                    mGiftModel.setHitCombo(mGiftNum);
                    // Cleared only after the model is built and loaded, so the next press of the
                    // same gift takes the increment branch.
                    isChange = false;
                }

                // 网络请求发送礼包
                String url = Constants.sendGiftUrl
                        +"?uid="+liveParams.getUserId()
                        +"&touid="+liveParams.getHostId()
                        +"&chatroom_id="+liveParams.getChatRoomId()
                        +"&lid="+liveParams.getLiveRoomId()
                        +"&gid="+mGiftList.get(mSelectId).get("id").toString();
                Log.i("LivePlayerActivity",url);
                // All handling happens in onSuccess; onResponse is deliberately empty.
                OkHttpManager.getInstance().getRequest(url, new LoadCallback<String>(mContext) {

                    @Override
                    protected void onResponse(Response response) {
                    }

                    @Override
                    protected void onSuccess(Call call, Response response, String res) {
                        Log.i("LivePlayerActivity","gifts="+res);

                        try {
                            final JSONObject jsonObj = new JSONObject(res);
                            // Only the exact status "fail" is treated as an error; any other
                            // status is read as success and must then carry data.money.
                            if (jsonObj.get("status").toString().equals("fail")) {
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A missing "errmsg" throws and is printed, so the
                                            // user sees no message for that failure.
                                            String errmsg = jsonObj.get("errmsg").toString();
                                            Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // If "data" or "money" is missing, the exception skips
                                            // the balance update, the chat announcement and the
                                            // success toast together.
                                            JSONObject jsonTip = (JSONObject) jsonObj.get("data");
                                            String money = jsonTip.get("money").toString();
                                            mBalance.setText("余额：" + money + "钻石");
                                            // The chat announcement goes out only after the server
                                            // has accepted the gift, and names the gift of the
                                            // press even if another one has been picked since.
                                            sendEMMessage(gift.get("id").toString(),
                                                    gift.get("price").toString(),
                                                    gift.get("name").toString());
                                            Toast.makeText(mContext, "礼物发送成功！", Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON is only printed; the count has already
                            // advanced and the animation already played.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
