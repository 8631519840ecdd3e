/*
 * Shows a text chat message in a list row, inflating a message item layout into itself. Each bind
 * reads the star level and sender name from message attributes and turns the text body into
 * emoji-rendered spannable text. Status updates from the base class do work only on success: the
 * row then registers a listener with the ding-message helper, which passes the number of
 * acknowledging users to onAckUserUpdate.
 */
package com.ralvero.chat;

import android.content.Context;
import android.text.Spannable;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvero.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.EaseDingMessageHelper;
import com.hyphenate.easeui.utils.EaseSmileUtils;

import java.util.List;

/*
 * 文字
 * */
public class ChatRowText extends ChatRow {
    private TextView starView;
    private TextView senderName;
    private TextView contentView;
    public ChatRowText(Context context, EMMessage message, int position,
                       BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(R.layout.layout_msg_item, this);
    }

    @Override
    protected void onFindViewById() {
        starView = findViewById(R.id.id_text_starNum);
        senderName = findViewById(R.id.id_chat_username);
        contentView = findViewById(R.id.id_tv_chat_content);
    }

    @Override
    public void onSetUpView() {
        // These attributes default to null when absent; a message without msgType is shown as chat.
        String msgType = message.getStringAttribute("msgType",null);                        //消息类型
        String userStar = message.getStringAttribute("userStar",null);                      //星级
        String userName = message.getStringAttribute("userName",null);                      //用户名
        // Assumes a text body; a message with any other body type throws ClassCastException here.
        EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();                  //获取消息体
        Spannable span = EaseSmileUtils.getSmiledText(context, txtBody.getMessage());       //获取消息内容

        starView.setText(userStar);                                                         //设置星级
        // Comparing from the literal side keeps a null msgType out of a NullPointerException and
        // sends it to the else branch.
        if("autoMsg".equals(msgType) || "gift".equals(msgType))                             //如果是自动回复或者赠送礼物
        {
            senderName.setText("");                                                          //隐藏用户名
            contentView.setText(span, TextView.BufferType.SPANNABLE);                       //设置消息内容
        }else {
            // For example, a userName of "guest" is shown as "guest:".
            senderName.setText(userName + ":");
            contentView.setText(span, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    protected void onViewUpdate(EMMessage msg) {
        // The CREATE, FAIL and INPROGRESS handlers are empty, so only SUCCESS changes anything.
        switch (msg.status()) {
            case CREATE:
                onMessageCreate();
                break;
            case SUCCESS:
                onMessageSuccess();
                break;
            case FAIL:
                onMessageError();
                break;
            case INPROGRESS:
                onMessageInProgress();
                break;
            default:
                break;
        }
    }

    private void onMessageCreate(){

    }

    private void onMessageSuccess(){
        if(EaseDingMessageHelper.get().isDingMessage(message)) {
            List<String> userIds = EaseDingMessageHelper.get().getAckUsers(message);
            if (userIds != null) {
                userIds.size();
            }
        }
        // Registration happens for every successful message, ding or not, keyed by this row's
        // current message.
        EaseDingMessageHelper.get().setUserUpdateListener(message,userUpdateListener);
    }

    private void onMessageError(){

    }

    private void onMessageInProgress(){

    }

    /**
     * This initializer runs after the ChatRow constructor returns, and is set before any
     * updateView call can reach it.
     */
    private EaseDingMessageHelper.IAckUserUpdateListener userUpdateListener = new EaseDingMessageHelper.IAckUserUpdateListener() {

        @Override
        public void onUpdate(List<String> userIds) {
            // Expects a non-null list; only its size is passed on.
            onAckUserUpdate(userIds.size());
        }
    };

    //更新已点数目
    public void onAckUserUpdate(final int count){

    }
}
