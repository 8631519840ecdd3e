/*
 * Detects faces in GL frames. The GL thread calls onTextureUpdate, GLPixelReader reads the texture
 * and calls onPixelRead with the bytes, and that posts them to a worker thread where
 * DetectorHandler tracks faces and calls OnFaceDetectedCallback. setup must run first, on a thread
 * with a current EGL context; it builds the reader and starts the worker, and the worker sets
 * handler asynchronously. release detaches the reader and stops the worker.
 */
package com.baidu.cloud.gesturedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Message;

import com.baidu.cloud.gesturedetector.model.FaceSDKLicense;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.baidu.idl.facesdk.FaceTracker;

public class FaceDetector implements GLPixelReader.OnPixelReadCallback {

    public interface OnFaceDetectedCallback {
        void onFaceDetected(FaceInfo[] faceInfos, int width, int height);
    }

    private GLPixelReader pixelReader = null;
    FaceTracker faceTracker;
    Handler handler = null;
    private Runnable loopRunnable = null;
    private Thread thread = null;
    OnFaceDetectedCallback callback = null;

    /**
     * Written by the worker thread's handler and reset by release.
     */
    long frameCount = 0;
    long trackingElapsed = 0;

    private Bitmap bitmap = null;

    public FaceDetector(Context context, OnFaceDetectedCallback cb) {
        callback = cb;

        String token = FaceSDKLicense.getToken();
        // With a null or empty license token no FaceTracker is created and faceTracker stays null.
        if (token != null && !token.equals("")) {
            faceTracker = new FaceTracker(context.getAssets(), context, "Baidu-Capture-SDK-Android", token, FaceSDK.AlignMethodType.SDM_15PTS, FaceSDK.ParsMethodType.NOT_USE);
            faceTracker.set_isFineAlign(false);
            faceTracker.set_isVerifyLive(false);
            // Separately, setup only rejects frames whose width and height are both 100 or less.
            faceTracker.set_min_face_size(100);
        }
    }

    @Override
    public void onPixelRead(byte[] bytes, int width, int height) {
        // handler is set by the looper thread after setup(), so a frame that arrives before that
        // thread has run finds it null and is dropped.
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(0);
        message.obj = bytes;
        message.arg1 = width;
        message.arg2 = height;
        handler.sendMessage(message);
    }

    public void onTextureUpdate(int texId, int width, int height) {
        // Before setup there is no reader, and without a callback there is nowhere to deliver
        // results, so the texture is not read.
        if (pixelReader == null || callback == null) {
            return;
        }

        pixelReader.readPixels(texId, width, height);
    }

    public void release() {
        if (pixelReader != null) {
            pixelReader.setOnPixelReadCallback(null);
            pixelReader.release();
            pixelReader = null;
        }

        if (handler != null) {
            // Queued frames are dropped first, so the quit message (1) is handled next. The join
            // waits at most 500 ms, so the worker may still be running when release returns.
            handler.removeCallbacksAndMessages(null);
            try {
                handler.sendEmptyMessage(1);
                thread.join(500); // just wait for a moment
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler = null;
            thread = null;
        }

        if (trackingElapsed >= 0) {
            trackingElapsed = 0;
            frameCount = 0;
        }
    }

    public void setup(int width, int height) {
        // Only a frame that is small in both sides is refused: 100 x 200 passes, while 100 x 100
        // throws.
        if (width <= 100 && height <= 100) {
            throw new IllegalArgumentException("image size for face detecting should be bigger than 100 pixels.");
        }
        loopRunnable = new DetectorLoopRunnable(this);

        if (pixelReader != null) {
            pixelReader.release();
        }
        // The reader takes the EGL context current on the calling thread, so setup must run on the
        // GL thread while that context is current.
        pixelReader = new GLPixelReader(EGL14.eglGetCurrentContext(), width, height);
        pixelReader.setOnPixelReadCallback(this);

        if (handler != null) {
            // A second setup quits the looper thread of the first.
            handler.sendEmptyMessage(1);
            handler = null;
        }
        // Each setup starts a fresh worker, and handler stays null until that worker runs.
        thread = new Thread(loopRunnable);
        thread.start();
    }
}
