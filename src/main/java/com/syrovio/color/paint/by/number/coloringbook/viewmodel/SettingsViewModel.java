/*
 * Same behavior as SettingDialogViewModel under another class name, adding no state or methods.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

public class SettingsViewModel extends SettingDialogViewModel {
    public SettingsViewModel(@NonNull Application application) {
        super(application);
    }
}
