/*
 * Abstract base view for one chat list row, holding the message, list position, adapter and
 * hosting activity it was built for. The constructor inflates the layout through the subclass hook
 * and looks up the views, in that order. setUpView later points a reused row at another message
 * and then lets the subclass bind it. updateView hands status changes to the subclass on the UI
 * thread.
 */
package com.ralvero.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvero.R;
import com.hyphenate.chat.EMMessage;

public abstract class ChatRow extends LinearLayout{
    protected static final String TAG = "ChatRow";

    protected LayoutInflater inflater;
    protected Context context;
    protected BaseAdapter adapter;
    protected Activity activity;

    protected EMMessage message;
    protected int position;

    private TextView mStarNum;
    private TextView mUserName;
    private TextView mChatContent;
    public ChatRow(Context context, EMMessage message, int position, BaseAdapter adapter){
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        activity = ((Activity)context);
        inflater = LayoutInflater.from(context);
        // The hooks run inside this constructor, before subclass field initializers are applied,
        // so they must not rely on initialized subclass fields.
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onSetUpView();

    /**
     * Replaces the stored message and position before the hooks run, so a recycled row shows the
     * new message rather than the one it was built with.
     */
    public void setUpView(EMMessage message, int position){
        this.message = message;
        this.position = position;
        setUpBaseView();
        onSetUpView();
    }

    protected abstract void onViewUpdate(EMMessage msg);

    public void updateView(final EMMessage msg){
        // runOnUiThread runs the update at once when called on the UI thread, otherwise it posts
        // it, so callers on other threads can use this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                onViewUpdate(msg);
            }
        });
    }

    private void setUpBaseView(){

    }

    private void initView(){
        onInflateView();
        // These lookups only find views after onInflateView has added the layout to this row; an
        // id missing from that layout yields null.
        mStarNum = findViewById(R.id.id_text_starNum);
        mUserName = findViewById(R.id.id_chat_username);
        mChatContent = findViewById(R.id.id_tv_chat_content);
        onFindViewById();
    }
}
