// Stand-in for the keyboard library's KeyboardChangeListener (com.yescpu.keyboardchangelib, not served
// by any registry): watches the activity's window and, on each global layout change, tells whether
// the soft keyboard is shown and its height, from how much of the window the visible frame leaves out
// at the bottom.
package com.yescpu.keyboardchangelib;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyBoardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    private final View mContentView;
    private final Rect mVisibleFrame = new Rect();
    private KeyBoardListener mKeyBoardListener;
    private boolean mShowing;
    private int mKeyboardHeight;

    public KeyboardChangeListener(Activity activity) {
        mContentView = activity.getWindow().getDecorView();
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyBoardListener(KeyBoardListener listener) {
        mKeyBoardListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        int windowHeight = mContentView.getRootView().getHeight();
        if (windowHeight <= 0) return;
        mContentView.getWindowVisibleDisplayFrame(mVisibleFrame);
        // A keyboard covers a good part of the window; smaller gaps are system bars.
        int hidden = Math.max(0, windowHeight - mVisibleFrame.bottom);
        boolean showing = hidden > windowHeight / 4;
        int height = showing ? hidden : 0;
        if (showing == mShowing && height == mKeyboardHeight) return;
        mShowing = showing;
        mKeyboardHeight = height;
        if (mKeyBoardListener != null) {
            mKeyBoardListener.onKeyboardChange(showing, height);
        }
    }
}
