/*
 * Runs on the detector's looper thread. Message 0 carries an ARGB frame (obj bytes, arg1 width,
 * arg2 height): it tracks faces with the FaceDetector's FaceTracker and passes the result to its
 * callback. Message 1 quits the looper. It reads and updates the detector's counters through the
 * runnable.
 */
package com.baidu.cloud.gesturedetector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;

final class DetectorHandler extends Handler {

    final DetectorLoopRunnable runnable;

    DetectorHandler(DetectorLoopRunnable detectorLoopRunnable) {
        super();
        runnable = detectorLoopRunnable;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0) {
            byte[] bytes = (byte[]) msg.obj;
            int w = msg.arg1;
            int h = msg.arg2;

            if (runnable.detector.callback == null) {
                return;
            }

            // Without a successful FaceSDK authorization the callback still fires, with null faces
            // and a 0 x 0 size, so callbacks must accept null.
            if (FaceSDK.isAuthoritySucceeded()) {
                long start = System.currentTimeMillis();
                // Null bytes skip tracking, but the tracker's current result is still read and
                // reported.
                if (null != bytes) {
                    ++runnable.detector.frameCount;
                    // Height is passed before width in this call.
                    runnable.detector.faceTracker.track(bytes, h, w, FaceSDK.ImgType.ARGB.ordinal(), 1);
                }

                FaceInfo[] facesInfo = runnable.detector.faceTracker.get_TrackedFaceInfo();
                if (facesInfo != null && facesInfo.length > 0) {
                    ++runnable.detector.frameCount;
                    runnable.detector.trackingElapsed += (System.currentTimeMillis() - start);

                    // The counters reset once the tracking time added up over frames with faces
                    // reaches 300000 ms (five minutes). A frame with faces adds two to frameCount.
                    if (runnable.detector.trackingElapsed >= 1000 * 60 * 5) {
                        runnable.detector.trackingElapsed = 0;
                        runnable.detector.frameCount = 0;
                    }
                }

                runnable.detector.callback.onFaceDetected(facesInfo, w, h);
            } else {
                runnable.detector.callback.onFaceDetected(null, 0, 0);
            }
        } else if (1 == msg.what) {
            // Quits this thread's looper, which ends Looper.loop in DetectorLoopRunnable.run and
            // so ends the thread.
            Looper.myLooper().quit();
        }
    }
}
