/*
 * Decodes each named asset from the baiducloud_filter_bitmap folder into a Bitmap at construction.
 * onInit looks up one sampler uniform per bitmap plus a strength uniform. onInitialized sets
 * strength to 1 and queues the texture uploads through runOnDraw. Around each draw, onDrawPre
 * binds the textures and onDrawArraysAfter unbinds them. onReleased deletes the textures and marks
 * their ids -1 so both draw hooks stop binding.
 */
package com.baidu.cloud.stylefilter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.baidu.cloud.gpuimage.basefilters.GPUImageFilter;
import com.baidu.cloud.gpuimage.graphics.GlUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filter that binds extra bitmap textures loaded from assets to texture units 3 and up.
 */
public class ExtraTextureFilter extends GPUImageFilter {
    /**
     * Stays 0 when assetNames is null; every loop is then skipped and textureIds stays null.
     */
    int textureCount = 0;
    /**
     * An entry of -1 means the texture was released; both draw loops stop at the first such entry.
     */
    int[] textureIds;
    private int[] textureLocations;
    Bitmap[] bitmaps;

    private int strengthLocation;

    public ExtraTextureFilter(final Context context, final String[] assetNames,
            final String fragmentShader) {
        super("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main() {    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
                fragmentShader);

        AssetManager assetManager = context.getAssets();

        if (assetNames != null) {
            textureCount = assetNames.length;
            bitmaps = new Bitmap[textureCount];

            textureIds = new int[textureCount];
            textureLocations = new int[textureCount];

            try {
                for (int i = 0; i < textureCount; i++) {
                    InputStream stream = assetManager.open("baiducloud_filter_bitmap/" + assetNames[i]);
                    bitmaps[i] = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } catch (IOException e) {
                // Any IOException, such as a missing asset, is rethrown unchecked and aborts
                // construction.
                throw new RuntimeException("no filter-resource was found.");
            }
        }
    }

    protected void onDrawPre() {
        for (int i = 0; i < textureCount; i++) {
            if (textureIds[i] == -1) {
                break;
            }

            // Texture i goes to unit 3+i and to the sampler uniform inputImageTexture(2+i); for
            // i=0 that is unit 3 and inputImageTexture2.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glUniform1i(textureLocations[i], 3 + i);
        }
    }

    protected void onDrawArraysAfter() {
        for (int i = 0; i < textureCount; i++) {
            if (textureIds[i] == -1) {
                break;
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Resets the active unit to 0 after each unbind, so later GL calls target unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    public void onInit() {
        super.onInit();

        for (int i = 0; i < textureCount; i++) {
            textureLocations[i] = GLES20.glGetUniformLocation(getProgram(),
                    "inputImageTexture" + (2 + i));
        }

        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
    }

    public void onInitialized() {
        super.onInitialized();
        setFloat(strengthLocation, 1.0f);

        // The uploads are queued with runOnDraw instead of running here, so the GL texture calls
        // run from the draw path.
        runOnDraw(new Runnable() {
            public void run() {
                for (int i = 0; i < textureCount; i++) {
                    textureIds[i] = GlUtil.loadTexture(bitmaps[i], -1, false);
                }
            }
        });
    }

    @Override
    protected void onReleased() {
        super.onReleased();
        if (textureIds != null) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        }
        // Marks each id -1, so onDrawPre and onDrawArraysAfter break on the first entry after
        // release.
        for (int i = 0; i < textureCount; i++) {
            textureIds[i] = -1;
        }
    }

    public void setStrength(float strength) {
        // Clamped to the range 0 to 1; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        strength = Math.max(0.0f, Math.min(1.0f, strength));
        setFloat(strengthLocation, strength);
    }

}
