/*
 * Adds a global layout listener to the first child of android.R.id.content. On each change it sets
 * that child's height to the bottom of the visible window frame, so a shown keyboard shortens the
 * content. Call it after setContentView so that the child exists.
 */
package com.quamerio.ope.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏时 adjustResize 无效：内容高度跟随可见区域，键盘弹出时不被遮挡
 */
public class SoftHideKeyBoardUtil {

    public static void assistActivity(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int usableHeightPrevious;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                child.getWindowVisibleDisplayFrame(r);
                // The bottom of the visible frame drops when the keyboard opens. For example, with
                // a 1920 px screen and an 800 px keyboard it becomes 1120, and the view is set to
                // 1120 px tall.
                int usableHeight = r.bottom;
                // Updating only when the height changes avoids requesting a new layout from every
                // layout pass, which would loop. A height of 0 is skipped so the view never
                // collapses.
                if (usableHeight != usableHeightPrevious && usableHeight > 0) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    params.height = usableHeight;
                    child.requestLayout();
                    usableHeightPrevious = usableHeight;
                }
            }
        });
    }
}
