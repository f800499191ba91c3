package com.quamerio.ope.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * FrameLayout that tells its listener when the soft keyboard opens or closes, by comparing the
 * window's visible frame with the height of the root view after each layout.
 */
public class KeyboardLayout extends FrameLayout {
    private KeyboardLayoutListener mListener;
    private boolean mIsKeyboardActive;

    public interface KeyboardLayoutListener {
        void onKeyboardStateChanged(boolean isActive, int keyboardHeight);
    }

    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                getWindowVisibleDisplayFrame(visible);
                int screenHeight = getRootView().getHeight();
                int keyboardHeight = screenHeight - visible.bottom;
                // Less than a quarter of the screen is taken as system bars, not a keyboard.
                boolean isActive = keyboardHeight > screenHeight / 4;
                if (isActive != mIsKeyboardActive) {
                    mIsKeyboardActive = isActive;
                    if (mListener != null) {
                        mListener.onKeyboardStateChanged(isActive, isActive ? keyboardHeight : 0);
                    }
                }
            }
        });
    }

    public void setKeyboardListener(KeyboardLayoutListener listener) {
        mListener = listener;
    }
}
