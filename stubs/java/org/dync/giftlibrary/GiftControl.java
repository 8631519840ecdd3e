// Stand-in for the gift animation library's GiftControl (the library is not served by any registry):
// shows each loaded gift as a row in the given layout, at most maxRows rows (the oldest row goes
// when a new one is needed). A gift that continues a combo (same sender and gift, not a new start)
// updates its row's count instead of adding a row. Each row is a TextView reading
// "<sender name> <gift name> x<count>".
package org.dync.giftlibrary;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dync.giftlibrary.widget.CustormAnim;
import org.dync.giftlibrary.widget.GiftModel;

import java.util.ArrayList;
import java.util.List;

public class GiftControl {
    /** In hide mode a row is taken away this long after its last gift. */
    private static final long HIDE_DELAY_MS = 3000;

    private final Context mContext;
    private LinearLayout mGiftLayout;
    private int mMaxRows;
    private boolean mHideMode;
    private CustormAnim mCustormAnim;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Rows on show, oldest first. */
    private final List<Row> mRows = new ArrayList<>();

    private final class Row implements Runnable {
        final String userId;
        final String giftId;
        final TextView view;

        Row(String userId, String giftId, TextView view) {
            this.userId = userId;
            this.giftId = giftId;
            this.view = view;
        }

        /** Hide-mode timeout: the row leaves the layout. */
        @Override
        public void run() {
            remove(this);
        }
    }

    public GiftControl(Context context) {
        mContext = context;
    }

    public void setGiftLayout(LinearLayout giftLayout, int maxRows) {
        mGiftLayout = giftLayout;
        mMaxRows = Math.max(1, maxRows);
    }

    /** On: rows go away HIDE_DELAY_MS after their last gift. Off: rows stay until pushed out. */
    public void setHideMode(boolean hideMode) {
        mHideMode = hideMode;
    }

    public void setCustormAnim(CustormAnim anim) {
        mCustormAnim = anim;
    }

    public void loadGift(GiftModel gift) {
        if (mGiftLayout == null) {
            throw new IllegalStateException("setGiftLayout has not been called");
        }
        Row row = gift.isCurrentStart() ? null : find(gift.getSendUserId(), gift.getGiftId());
        if (row == null) {
            while (mRows.size() >= mMaxRows) {
                remove(mRows.get(0));
            }
            TextView view = new TextView(mContext);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(0x99000000);
            view.setPadding(12, 6, 12, 6);
            row = new Row(gift.getSendUserId(), gift.getGiftId(), view);
            mRows.add(row);
            mGiftLayout.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        row.view.setText(gift.getSendUserName() + " " + gift.getGiftName() + " x" + gift.getGiftCount());
        if (mCustormAnim != null) {
            mCustormAnim.play(row.view);
        }
        mHandler.removeCallbacks(row);
        if (mHideMode) {
            mHandler.postDelayed(row, HIDE_DELAY_MS);
        }
    }

    /** The newest row of this sender and gift, or null. */
    private Row find(String userId, String giftId) {
        for (int i = mRows.size() - 1; i >= 0; i--) {
            Row row = mRows.get(i);
            if (same(row.userId, userId) && same(row.giftId, giftId)) {
                return row;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private void remove(Row row) {
        mHandler.removeCallbacks(row);
        mRows.remove(row);
        mGiftLayout.removeView(row.view);
    }
}
