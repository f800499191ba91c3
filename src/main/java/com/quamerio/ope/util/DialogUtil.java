/*
 * Wraps Android dialogs: one shared progress dialog, alert dialogs that report their buttons
 * through NoticeCallBack, and a centred popup. Only one progress dialog exists at a time, because
 * showProgressDialog dismisses any earlier one first. NetUtil also dismisses it when a request
 * fails.
 */
package com.quamerio.ope.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class DialogUtil {

    /**
     * Static, so one screen can dismiss the dialog another call opened. It holds its Context until
     * it is dismissed.
     */
    private static ProgressDialog progressDialog;

    public interface NoticeCallBack {
        void confirm();

        void cancel();
    }

    public static void showProgressDialog(Context context, String msg) {
        // Cannot be cancelled by the back key or an outside touch, so it stays open until
        // dismissProgressDialog is called.
        showProgressDialog(context, msg, false, false);
    }

    public static void showProgressDialog(Context context, String msg, boolean cancelable, boolean canceledOnTouchOutside) {
        // Closing any earlier dialog first keeps a single one on screen and keeps a showing dialog
        // from losing its only reference.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        // Dismissing can throw if the owning window is already gone. The error is logged and the
        // reference is cleared either way.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    public static void showNoticeDialog(String msg, Context context, NoticeCallBack callBack) {
        showNoticeDialog(null, msg, context, callBack);
    }

    public static void showNoticeDialog(String title, String msg, Context context, NoticeCallBack callBack) {
        showDialog(title, msg, context, "确定", "取消", callBack);
    }

    public static void showMessageDialog(String msg, Context context, NoticeCallBack callBack) {
        showMessageDialog(null, msg, context, callBack);
    }

    public static void showMessageDialog(String title, String msg, Context context, NoticeCallBack callBack) {
        showDialog(title, msg, context, "确定", null, callBack);
    }

    public static void showCashDialog(String msg, Context context, NoticeCallBack callBack) {
        // The positive button means "up to yesterday" and the negative one "choose a date".
        // Callers tell them apart through confirm and cancel.
        showDialog(null, msg, context, "截止昨天", "选择日期", callBack);
    }

    /**
     * A null negative label gives a single-button dialog, so cancel is only reachable when a
     * negative label is passed. callBack must be non-null, since both buttons call it.
     */
    private static void showDialog(String title, String msg, Context context, String positive, String negative,
                                   final NoticeCallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.confirm();
                    }
                });
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBack.cancel();
                }
            });
        }
        builder.show();
    }

    /**
     * Shows content centred in the anchor's window. The popup is focusable, so it takes key and
     * touch input. The caller keeps the returned window in order to dismiss it.
     */
    public static PopupWindow showMapMenu(Activity activity, View anchor, View content) {
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        return popupWindow;
    }
}
