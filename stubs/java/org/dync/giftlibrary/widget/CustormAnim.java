// Stand-in for the gift animation library's CustormAnim (the library is not served by any registry):
// the animation GiftControl plays on a gift row when it appears or its combo count goes up.
package org.dync.giftlibrary.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class CustormAnim {
    private static final long DURATION_MS = 300;

    /** A short pulse: the row starts a little larger and shrinks back to its size. */
    public void play(View row) {
        ScaleAnimation pulse = new ScaleAnimation(1.3f, 1f, 1.3f, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(DURATION_MS);
        row.startAnimation(pulse);
    }
}
