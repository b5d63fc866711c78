/*
 * Dialog base class that ignores dismiss requests while the fragment is not attached and refuses
 * to show a second copy under the same tag. onAttach and onDetach flip the attached flag, and both
 * dismiss paths check it. show routes through showSafely, which checks the fragment manager first
 * and catches any exception from the framework show.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrovio.color.paint.by.number.coloringbook.R;

public class BaseDialogFragment extends DialogFragment {

    /**
     * True between onAttach and onDetach. Dismiss calls made outside that window do nothing.
     */
    public boolean attached = false;

    public BaseDialogFragment() {
    }

    @Override
    public void dismiss() {
        if (attached) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (attached) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showSafely(manager, tag, null);
    }

    public void showSafely(FragmentManager manager, String tag, String hideTag) {
        try {
            Fragment show = manager.findFragmentByTag(tag);
            // Returns early when this instance is already added or any fragment is registered
            // under tag, so repeated calls show only one dialog.
            if (isAdded() || show != null) {
                return;
            }

            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public int getTheme() {
        return R.style.CommonDialogStyle;
    }

}
