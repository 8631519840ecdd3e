// Stand-in for the chat UI kit's EaseNotifier (the served kit needs the chat SDK's Android-only native
// libraries): posts an Android notification for a new message, titled with its sender and showing its
// text; each new message replaces the last one's notification.
package com.hyphenate.easeui.model;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class EaseNotifier {
    private static final int NOTIFICATION_ID = 555;
    private static final String CHANNEL_ID = "chat_messages";

    public void onNewMsg(EMMessage message) {
        // The kit's init would hand it a context; the project never calls it, so the application is used.
        Context context = ActivityThread.currentApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getFrom())
                .setContentText(((EMTextMessageBody) message.getBody()).getMessage())
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
