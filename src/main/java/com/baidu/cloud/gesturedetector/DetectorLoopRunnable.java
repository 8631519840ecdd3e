/*
 * Body of the detector thread: it prepares a looper, sets a DetectorHandler bound to it as
 * detector.handler, then loops until quit.
 */
package com.baidu.cloud.gesturedetector;

import android.os.Looper;

final class DetectorLoopRunnable implements Runnable {

    final FaceDetector detector;

    DetectorLoopRunnable(FaceDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void run() {
        Looper.prepare();

        // 创建 Handler
        detector.handler = new DetectorHandler(this);

        // 维持运行状态
        Looper.loop();
    }
}
