package com.zentatec.forevermapng.ui.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Holds one dialog at a time: type 6 is a message with up to two buttons (the first reports
 * action 11, the second 12; a press does not close it, the handler does), type 7 a loading
 * indicator.
 */
public class DialogView {

    public static final byte LOADING_DIALOG = 7;

    public static final byte FIRST_BUTTON = 11;

    private Dialog dialog;

    public void createDialog(Activity activity, final byte type, String title, String message, final DialogHandler handler, View contentView,
            DialogInterface.OnCancelListener cancelListener, boolean cancelable, String... buttonLabels) {
        dismiss();
        AlertDialog alert = type == LOADING_DIALOG ? new ProgressDialog(activity) : new AlertDialog.Builder(activity).create();
        alert.setTitle(title);
        alert.setMessage(message);
        if (contentView != null) {
            alert.setView(contentView);
        }
        alert.setCancelable(cancelable);
        alert.setOnCancelListener(cancelListener);
        int[] which = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
        int count = buttonLabels == null ? 0 : Math.min(buttonLabels.length, 2);
        for (int i = 0; i < count; i++) {
            alert.setButton(which[i], buttonLabels[i], (DialogInterface.OnClickListener) null);
        }
        dialog = alert;
        alert.show();
        for (int i = 0; i < count; i++) {
            final byte action = (byte) (FIRST_BUTTON + i);
            alert.getButton(which[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.handleDialog(type, action);
                    }
                }
            });
        }
    }

    /** Closes the dialog; does nothing when none is shown. */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }
}
