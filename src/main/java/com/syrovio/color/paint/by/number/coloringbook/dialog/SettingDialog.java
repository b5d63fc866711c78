/*
 * A bottom sheet of settings that binds sound, auto-next and vibration switches and a row of hint
 * pattern views to the settings repository reached through SettingDialogViewModel. Clicks write
 * the new value to the repository. LiveData observers tied to the view lifecycle push stored
 * values back into the switches and mark the selected hint pattern, so the controls follow the
 * repository. The hint pattern views are built from ColorPattern.getAll before the pattern
 * observer is attached.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.view.HintPatternView;
import com.syrovio.color.paint.by.number.coloringbook.view.ColorPattern;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.SettingDialogViewModel;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import util.AppLogger;

public class SettingDialog extends BottomSheetDialogFragment {


    /**
     * Set in onViewCreated and cleared in onDetach; the sound observer skips a null switch.
     */
    public SwitchCompat soundSwitch;
    public SwitchCompat autoNextSwitch;
    public SwitchCompat vibrationSwitch;
    public ViewGroup hintPatternContainer;

    /**
     * Obtained from ViewModelProviders in onCreate and scoped to this fragment, so it is kept
     * across configuration changes.
     */
    public SettingDialogViewModel viewModel;

    public static SettingDialog newInstance() {
        Bundle args = new Bundle();

        SettingDialog settingDialog = new SettingDialog();
        settingDialog.setArguments(args);
        return settingDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(SettingDialogViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_setting, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        soundSwitch = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        soundSwitch = view.findViewById(R.id.dialog_setting_sound);
        autoNextSwitch = view.findViewById(R.id.dialog_setting_auto_next);
        vibrationSwitch = view.findViewById(R.id.dialog_setting_vibration);
        // One shared listener handles all three switches and tells them apart by view id.
        soundSwitch.setOnClickListener(toggleListener);
        autoNextSwitch.setOnClickListener(toggleListener);
        vibrationSwitch.setOnClickListener(toggleListener);

        // Each observer sets its switch from the stored value whenever that value changes.
        // Observing with the view lifecycle owner stops the updates once the view is destroyed.
        viewModel.getSettingsRepository().getSoundEnabledLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                if (soundSwitch != null) {
                    soundSwitch.setChecked(enabled);
                }
            }
        });
        viewModel.getSettingsRepository().getVibrationEnabledLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                if (vibrationSwitch != null) {
                    vibrationSwitch.setChecked(enabled);
                }
            }
        });
        viewModel.getSettingsRepository().getAutoNextEnabledLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                if (autoNextSwitch != null) {
                    autoNextSwitch.setChecked(enabled);
                }
            }
        });

        hintPatternContainer = view.findViewById(R.id.dialog_setting_hint_pattern_container);
        // The views are added before the pattern observer is registered, so the first delivered
        // value finds views to mark.
        populateHintPatterns();
        viewModel.getHintPatternLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String pattern) {
                // A null pattern leaves the current selection unchanged.
                if (pattern == null) {
                    return;
                }
                // Children that are not HintPatternView, or that have no pattern, are skipped.
                // Each view whose pattern name equals the stored name is selected, and every other
                // view is deselected.
                int childCount = hintPatternContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = hintPatternContainer.getChildAt(i);
                    if (!(child instanceof HintPatternView)) {
                        continue;
                    }
                    HintPatternView patternView = (HintPatternView) child;
                    ColorPattern hintPattern = patternView.getHintPattern();
                    if (hintPattern == null) {
                        continue;
                    }
                    if (pattern.equals(hintPattern.getName())) {
                        patternView.setSelected(true);
                    } else {
                        patternView.setSelected(false);
                    }
                }
            }
        });
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            // A failure to show is logged as a warning instead of being passed on to the caller.
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            AppLogger.log(Log.WARN, "SettingDialog", "open setting dialog failed", e);
        }
    }

    public final void populateHintPatterns() {
        // Adds one view per pattern, in list order.
        List<ColorPattern> colorPatterns = ColorPattern.getAll();

        for (ColorPattern pattern : colorPatterns) {
            // Inflated with attachToRoot set to false and then added explicitly, so inflate
            // returns the new view itself and the cast applies to it.
            HintPatternView view = (HintPatternView) LayoutInflater.from(getContext()).inflate(R.layout.view_hint_pattern, hintPatternContainer, false);

            hintPatternContainer.addView(view);

            view.setHintPattern(pattern);
            view.setOnClickListener(hintPatternListener);
        }
    }

    public View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from anything other than a SwitchCompat are ignored. The switch has already
            // toggled when onClick runs, so isChecked holds the new value.
            if (!(v instanceof SwitchCompat)) {
                return;
            }

            SwitchCompat switchCompat = (SwitchCompat) v;
            // Ids other than the three settings switches fall through without writing anything.
            switch (switchCompat.getId()) {
                case R.id.dialog_setting_sound:
                    viewModel.getSettingsRepository().setSoundEnabled(switchCompat.isChecked());
                    break;
                case R.id.dialog_setting_auto_next:
                    viewModel.getSettingsRepository().setAutoNextEnabled(switchCompat.isChecked());
                    break;
                case R.id.dialog_setting_vibration:
                    viewModel.getSettingsRepository().setVibrationEnabled(switchCompat.isChecked());
                    break;
            }
        }
    };

    public View.OnClickListener hintPatternListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof HintPatternView)) {
                return;
            }
            if (viewModel == null) {
                return;
            }
            HintPatternView hintPatternView = (HintPatternView) v;
            ColorPattern hintPattern = hintPatternView.getHintPattern();
            // Views without a pattern write nothing. A stored name comes back through the pattern
            // observer in onViewCreated, which updates the selection.
            if (hintPattern != null) {
                viewModel.getSettingsRepository().setHintPattern(hintPattern.getName());
            }
        }
    };


}
