/*
 * Shows a "saving" progress dialog with a spinner and no progress count, built with
 * MaterialDialog. A touch outside the dialog does not close it. The dialog is also kept in
 * progressDialog so callers can reach it.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syrovio.color.paint.by.number.coloringbook.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class WaitingDialog extends BaseDialogFragment {
    public static final String TAG = WaitingDialog.class.getSimpleName();
    public MaterialDialog progressDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .progress(true, 0);
        builder.content(R.string.saving);
        progressDialog = builder.show();
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
