/*
 * Lets settings UI read the sound and hint-pattern settings from SettingsRepository, and clear
 * Glide's disk cache through AppContainer. Both singletons are fetched once with the application
 * context. Reads return the repository's LiveData directly, while updateSoundSetting and
 * clearGlideDiskCache only forward their calls.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import repository.AppContainer;
import repository.SettingsRepository;

public class SettingDialogViewModel extends AndroidViewModel {

    private static final String TAG = "SettingDialogViewModel";
    public SettingsRepository settingsRepository;
    public AppContainer dataRepository;

    public SettingDialogViewModel(@NonNull Application application) {
        super(application);
        settingsRepository = SettingsRepository.getInstance(application.getApplicationContext());
        dataRepository = AppContainer.getInstance(application.getApplicationContext());
    }

    public void clearGlideDiskCache() {
        dataRepository.clearGlideDiskCache();
    }

    public LiveData<String> getHintPatternLiveData() {
        return settingsRepository.getHintPatternLiveData();
    }

    public SettingsRepository getSettingsRepository() {
        return settingsRepository;
    }

    public LiveData<Boolean> getSoundSettingLiveData() {
        return settingsRepository.getSoundEnabledLiveData();
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    public void updateSoundSetting(boolean soundSetting) {
        settingsRepository.setSoundEnabled(soundSetting);
    }
}
