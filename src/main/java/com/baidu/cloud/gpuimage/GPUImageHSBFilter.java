/*
 * Keeps a 4x4 colour matrix that starts as identity. Each adjustment edits or multiplies
 * mColorMatrix and then pushes it through setColorMatrix. Saturation and hue compose with what is
 * already there, brightness overwrites the diagonal, and reset returns to identity.
 */
package com.baidu.cloud.gpuimage;

import android.opengl.Matrix;

import com.baidu.cloud.gpuimage.basefilters.GPUImageColorMatrixFilter;
import com.baidu.cloud.gpuimage.graphics.GlUtil;

public class GPUImageHSBFilter extends GPUImageColorMatrixFilter {

    public GPUImageHSBFilter() {
        mColorMatrix = GlUtil.IDENTITY_MATRIX.clone();
    }

    private void applyColorMatrix() {
        setColorMatrix(mColorMatrix);
    }

    public void adjustBrightness(float bright) {
        // This overwrites diagonal entries 0, 5 and 10 instead of scaling them, so it replaces
        // what saturation or hue had put there. After reset, 1.2 scales r, g and b by 1.2.
        mColorMatrix[0] = bright;
        mColorMatrix[5] = bright;
        mColorMatrix[10] = bright;
        applyColorMatrix();
    }

    public void adjustSaturation(float saturation) {
        float[] result = new float[16];

        // The matrix is column-major with luminance weights 0.3, 0.59 and 0.11 (summing to 1).
        // Output r is (0.3(1-s)+s)r + 0.59(1-s)g + 0.11(1-s)b, so s = 1 gives identity and s = 0
        // gives grey 0.3r+0.59g+0.11b in every channel.
        result[0] = 0.3f * (1.0f - saturation) + saturation;
        result[1] = 0.3f * (1.0f - saturation);
        result[2] = 0.3f * (1.0f - saturation);
        result[3] = 0.0f;

        result[4] = 0.59f * (1.0f - saturation);
        result[5] = 0.59f * (1.0f - saturation) + saturation;
        result[6] = 0.59f * (1.0f - saturation);
        result[7] = 0.0f;

        result[8] = 0.11f * (1.0f - saturation);
        result[9] = 0.11f * (1.0f - saturation);
        result[10] = 0.11f * (1.0f - saturation) + saturation;
        result[11] = 0.0f;

        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = 0.0f;
        result[15] = 1.0f;

        // Matrix.multiplyMM must not write into an array it is reading, so the current matrix is
        // copied first.
        float[] tmp = mColorMatrix.clone();
        // Calls compound because the weights sum to 1: saturation 0.5 twice gives the same matrix
        // as saturation 0.25 once.
        Matrix.multiplyMM(mColorMatrix, 0, tmp, 0, result, 0);
        applyColorMatrix();
    }

    public void reset() {
        mColorMatrix = GlUtil.IDENTITY_MATRIX.clone();
        applyColorMatrix();
    }

    public void rotateHue(float degree) {
        // Rotates the colour space about the grey axis (r = g = b), so grey colours stay put;
        // successive calls add up.
        Matrix.rotateM(mColorMatrix, 0, degree, 1.0f, 1.0f, 1.0f);
        applyColorMatrix();
    }
}
