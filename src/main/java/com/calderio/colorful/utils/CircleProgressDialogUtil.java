/*
 * Shows a cancelable loading dialog with a transparent window and a pending-connection message,
 * and dismisses it later; the instance keeps the dialog between show and hideDialog.
 */
package com.calderio.colorful.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.calderio.colorful.R;

public class CircleProgressDialogUtil {

    private Dialog progressDialog;

    /**
     * 隐藏
     */
    public void hideDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * 显示ProgressDialog
     */
    public void show(Context context) {
        // Each call builds a new dialog and replaces the held one, so hideDialog only reaches the
        // dialog shown last.
        progressDialog = new Dialog(context, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.circle_dialog);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText(context.getString(R.string.string_connection_pending1));
        progressDialog.show();
    }
}
