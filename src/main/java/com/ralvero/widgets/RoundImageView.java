/*
 * Clips the ImageView's drawing to a circle centred in the view, whose diameter is the view's
 * shorter side.
 */
package com.ralvero.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image inside a circle (the host's avatar).
 */
public class RoundImageView extends ImageView {
    /**
     * Reused on every draw rather than allocated per frame.
     */
    private final Path mClip = new Path();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mClip.reset();
        // For a 100×60 view the circle is centred at (50, 30) with radius 30, so the left and
        // right ends of the image are cut off.
        mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Saving and restoring confines the clip to the image's own drawing.
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
