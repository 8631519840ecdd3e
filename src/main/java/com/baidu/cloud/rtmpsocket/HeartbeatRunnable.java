package com.baidu.cloud.rtmpsocket;

import android.util.Log;

class HeartbeatRunnable implements Runnable {
    final BidirectRtmpSocket owner;

    HeartbeatRunnable(BidirectRtmpSocket socket) {
        owner = socket;
    }

    @Override
    public void run() {

        // The first pass always runs; isKeepPing is read only after each sleep.
        do {
            final int ALLOW_CALL_ERROR = 500;
            final int ALLOW_CONNECTION_ERROR = 10000;
            int allow_error = ALLOW_CONNECTION_ERROR;
            long expect_next_time = System.currentTimeMillis();
            if (owner.mSocket != null && owner.mSocket.isConnected()) {
                owner.sendPingSignal("", "", "", "");
            } else {
                // While disconnected, it checks again after 500 ms instead of 10000 ms.
                allow_error = ALLOW_CALL_ERROR;
            }
            try {
                // Measured from the start of the pass, so time spent sending the ping is taken out
                // of the wait; a ping that took longer than the interval leaves no wait at all.
                expect_next_time += allow_error;
                long diff_time = expect_next_time - System.currentTimeMillis();
                Thread.sleep(Math.max(0, diff_time));
            } catch (InterruptedException e) {
                Log.d("BidirectRtmpSocket", "HeartBeatenThread was interrupted");
                return;
            }
        } while (owner.isKeepPing);
    }

}
