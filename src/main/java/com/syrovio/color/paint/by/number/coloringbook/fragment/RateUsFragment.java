/*
 * showFor marks the dialog as shown with the rate manager and attaches the target fragment before
 * showing it. A tap on either button dismisses the dialog, and onDismiss reports the result to the
 * target. Only "Rate now" changes the result: it also marks the app rated, logs an analytics event
 * with the caller's source and opens the store.
 */
package com.syrovio.color.paint.by.number.coloringbook.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.dialog.BaseDialogFragment;

import util.AnalyticsEvents;
import util.AppLogger;
import util.RateManager;

/**
 * Asks the user to rate the app in the store. "Rate now" opens the store page; the answer goes to
 * the target fragment as RESULT_OK (rated) or RESULT_CANCELED.
 */
public class RateUsFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = RateUsFragment.class.getSimpleName();
    private static final String ARG_FROM = "from";
    /**
     * Starts as canceled, so every dismissal without "Rate now" reports RESULT_CANCELED.
     */
    public int result = Activity.RESULT_CANCELED;

    public static RateUsFragment newInstance(String from) {
        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        RateUsFragment fragment = new RateUsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void showFor(Fragment targetFragment, int requestCode, FragmentManager fragmentManager) {
        // Without a fragment manager nothing is shown and nothing is marked.
        if (fragmentManager == null) {
            return;
        }
        // The target has to be set before showing, because onDismiss reads it back to deliver the
        // result. targetFragment must be non-null, since its context is read next.
        setTargetFragment(targetFragment, requestCode);
        RateManager.getInstance(targetFragment.getContext()).markShown();
        show(fragmentManager, TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_us, container, false);
        view.findViewById(R.id.rate_now_btn).setOnClickListener(this);
        view.findViewById(R.id.rate_later_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rate_now_btn) {
            result = Activity.RESULT_OK;
            RateManager.getInstance(v.getContext()).markRated();
            // When the dialog was made without arguments, the event is logged with a null source.
            AnalyticsEvents.logEvent("rate_us", getArguments() == null ? null : getArguments().getString(ARG_FROM));
            openStore();
        }
        // Both buttons end here; allowing state loss lets the dismissal run even after the host's
        // state is saved.
        dismissAllowingStateLoss();
    }

    public final void openStore() {
        String packageName = requireContext().getPackageName();
        try {
            // The market scheme needs an app that handles it; without one the exception is only
            // logged and the dialog still closes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            AppLogger.log(Log.WARN, TAG, "no store app", e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment target = getTargetFragment();
        if (target != null) {
            // The result reaches the target through its onActivityResult, with the request code
            // given to showFor and no data intent.
            target.onActivityResult(getTargetRequestCode(), result, null);
        }
    }
}
