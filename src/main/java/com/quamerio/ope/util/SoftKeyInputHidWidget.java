/*
 * Returns the status bar height in pixels from the platform's dimension resource, or 0 when the
 * platform does not define one.
 */
package com.quamerio.ope.util;

import android.app.Activity;

public class SoftKeyInputHidWidget {

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
