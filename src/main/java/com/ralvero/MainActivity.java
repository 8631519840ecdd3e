package com.ralvero;

import android.content.Intent;

import com.facebook.react.ReactActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The React Native screen the launcher opens; the native modules run under it.
 */
public class MainActivity extends ReactActivity {

    /**
     * MyModule.intentActivityForResult waits here for the answer of the screen it opened.
     */
    public static final BlockingQueue<String> blockingQueue = new LinkedBlockingQueue<>();

    /**
     * Every result ends that wait: the opened screen's answer is its "result" string extra, and a
     * result without one (a cancelled screen) hands over "".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the opened screen finishes without setting a result intent.
        String answer = data == null ? null : data.getStringExtra("result");
        // This runs for any requestCode and resultCode. The queue is unbounded, so add never
        // blocks the UI thread.
        blockingQueue.add(answer == null ? "" : answer);
    }
}
