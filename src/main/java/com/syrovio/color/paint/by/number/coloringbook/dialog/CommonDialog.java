/*
 * Confirmation dialog with a title, a message, confirm and cancel buttons and a close icon,
 * configured through fragment arguments. newInstance packs the texts and a request code into a
 * Bundle, onCreate reads them back into fields, and onCreateView binds them to the layout. Each
 * click reports to an ActionListener found on the parent fragment or else the host activity,
 * passing the request code back, and then dismisses the dialog.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.syrovio.color.paint.by.number.coloringbook.R;

import util.AppLogger;

public class CommonDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Callback that a parent fragment or activity implements. requestCode lets one host tell
     * several dialogs apart.
     */
    public interface ActionListener {
        void onCancel(int requestCode);

        void onConfirm(int requestCode);
    }

    private static final String ARG_REQUEST_CODE = "args_request_code";
    private static final String ARG_TITLE = "args_title";
    private static final String ARG_CONTENT = "args_content";
    private static final String ARG_CONFIRM_TEXT = "args_confirm_text";
    private static final String ARG_CANCEL_TEXT = "args_cancel_text";

    public String title;
    public String content;
    public String confirmText;
    public String cancelText;
    public int requestCode;

    /**
     * Arguments survive fragment recreation, unlike constructor parameters, so onCreate can refill
     * the fields from them after the system recreates the dialog.
     */
    public static CommonDialog newInstance(int requestCode, String title, String content, String confirmText, String cancelText) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        args.putString(ARG_CONFIRM_TEXT, confirmText);
        args.putString(ARG_CANCEL_TEXT, cancelText);
        CommonDialog dialog = new CommonDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Checks the parent fragment first, then the activity. Returns null when neither implements
     * ActionListener, in which case clicks only dismiss.
     */
    public final ActionListener getActionListener() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof ActionListener) {
            return (ActionListener) fragment;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ActionListener) {
            return (ActionListener) activity;
        }
        return null;
    }

    public final void notifyCancel() {
        ActionListener listener = getActionListener();
        if (listener == null) {
            return;
        }
        listener.onCancel(requestCode);
    }

    public final void notifyConfirm() {
        ActionListener listener = getActionListener();
        if (listener == null) {
            return;
        }
        listener.onConfirm(requestCode);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_yes:
                notifyConfirm();
                break;
            case R.id.confirm_cancel:
            // The close icon counts as a cancel.
            case R.id.close_iv:
                notifyCancel();
                break;
        }
        // Runs after every click, including ids not matched above, so the dialog closes once the
        // listener has been called.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: requestCode 0 and null texts, which
        // leaves the title and content hidden.
        if (args != null) {
            requestCode = args.getInt(ARG_REQUEST_CODE, 0);
            // Bundle.getString also returns the default when the stored value is null. So
            // newInstance(1, null, null, null, null) yields an empty title and content, which
            // hides those views, and the localized ok and cancel labels on the buttons.
            title = args.getString(ARG_TITLE, "");
            content = args.getString(ARG_CONTENT, "");
            confirmText = args.getString(ARG_CONFIRM_TEXT, getString(R.string.ok));
            cancelText = args.getString(ARG_CANCEL_TEXT, getString(R.string.cancel));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_common, container, false);

        TextView cancelView = view.findViewById(R.id.confirm_cancel);
        cancelView.setText(cancelText);
        cancelView.setOnClickListener(this);

        TextView confirmView = view.findViewById(R.id.confirm_yes);
        confirmView.setOnClickListener(this);
        confirmView.setText(confirmText);

       view.findViewById(R.id.close_iv).setOnClickListener(this);

        TextView titleView = view.findViewById(R.id.confirm_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        TextView contentView = view.findViewById(R.id.confirm_content);
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setText(content);
        }

        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // super.show passes through BaseDialogFragment.showSafely, so a duplicate tag is still
        // skipped. This wrapper adds a warning log if anything still throws.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            AppLogger.log(Log.WARN, "CommonDialog", "open confirm dialog failed", e);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CommonDialogStyle;
    }
}
