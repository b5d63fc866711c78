/*
 * Dialog that lets the user pick a hint pattern from a four-column grid. Selections from
 * HintPatternAdapter are written to the settings repository held by a SettingDialogViewModel. The
 * view model's hint-pattern LiveData decides which item the adapter marks as selected. The view
 * model is obtained in onCreate, so it exists when onCreateView subscribes to it.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.adapter.HintPatternAdapter;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.SettingDialogViewModel;

import util.AppLogger;

public class HintPatternSettingDialog extends BaseDialogFragment implements HintPatternAdapter.OnPatternSelectedListener {

    public static final String TAG = HintPatternSettingDialog.class.getSimpleName();

    public SettingDialogViewModel viewModel;
    public HintPatternAdapter adapter;

    @Override
    public void onPatternSelected(String patternId) {
        // Null or empty ids are ignored, so a selection from here never stores an empty pattern.
        if (TextUtils.isEmpty(patternId)) {
            return;
        }

        if (viewModel != null) {
            viewModel.getSettingsRepository().setHintPattern(patternId);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model instance is returned after a
        // configuration change.
        viewModel = ViewModelProviders.of(this).get(SettingDialogViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_hint_pattern, container, false);

        RecyclerView hintsRv = view.findViewById(R.id.hints_rv);
        hintsRv.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new HintPatternAdapter(this);
        hintsRv.setAdapter(adapter);

        view.findViewById(R.id.close_iv).setOnClickListener(this::onCloseClicked);

        // Bound to the view lifecycle, so the observer stops when the view is destroyed and each
        // new view gets one fresh observer, not an extra one.
        viewModel.getHintPatternLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String id) {
                adapter.setSelectedId(id);
            }
        });

        return view;
    }

    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // super.show passes through BaseDialogFragment.showSafely, which already skips duplicate
        // tags. This wrapper adds a warning log if anything still throws.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            AppLogger.log(Log.WARN, TAG, "open confirm dialog failed", e);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CommonDialogStyle;
    }
}
