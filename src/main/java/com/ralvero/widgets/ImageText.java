package com.ralvero.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A picture over a word, used as a clickable button (the share panel's platforms). The picture and
 * word come from android:src and android:text in the layout; without android:src a grey square
 * stands in for the picture.
 */
public class ImageText extends LinearLayout {
    /** Sorted by attribute id, as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};
    private static final int ICON_DP = 40;

    public ImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The view is clickable even without a listener, so the whole picture-and-word area takes
        // the tap and shows press state.
        setClickable(true);

        // TypedArray indexes follow ATTRS: 0 is src and 1 is text.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        Drawable picture = a.getDrawable(0);
        CharSequence word = a.getText(1);
        // The array is recycled right after reading and must not be touched after this.
        a.recycle();

        // The size is truncated, not rounded: 40 dp at density 2 gives 80 px, and at 1.33 gives
        // 53.
        int size = (int) (ICON_DP * getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(context);
        image.setImageDrawable(picture != null ? picture : new ColorDrawable(Color.LTGRAY));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(size, size));

        TextView text = new TextView(context);
        text.setText(word);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
