/*
 * newInstance stores the texts and listener in fields, and onCreateDialog builds an AlertDialog
 * from them, using the system's cancel label. The listener is the only way a result leaves the
 * dialog.
 */
package com.tds.common.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells why permissions are needed and offers the settings page: confirm calls openSettings,
 * cancel (button or back) calls close.
 */
public class ForwardSettingDialog extends DialogFragment {

    public static final String TAG = "ForwardSettingDialog";

    private String title;
    private String reason;
    private String confirmText;
    private DialogListener listener;

    /**
     * listener must be non-null, since both buttons and cancelling call it without a check.
     */
    public static ForwardSettingDialog newInstance(String title, String reason, String confirmText,
        DialogListener listener) {
        ForwardSettingDialog dialog = new ForwardSettingDialog();
        dialog.title = title;
        dialog.reason = reason;
        dialog.confirmText = confirmText;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(reason)
            .setPositiveButton(confirmText, (d, which) -> listener.openSettings())
            .setNegativeButton(android.R.string.cancel, (d, which) -> listener.close())
            .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for back or any other cancel, but not for button taps, which dismiss without
        // cancelling; so each path calls exactly one listener method once.
        super.onCancel(dialog);
        listener.close();
    }
}
