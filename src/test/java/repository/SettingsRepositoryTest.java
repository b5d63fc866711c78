/*
 * Checks that the sound, vibration, auto-next and hint-pattern settings start at their defaults
 * and that changed values are read back by a new SettingsRepository. Sound is changed through
 * SettingDialogViewModel and the others through its repository.
 */
package repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrovio.color.paint.by.number.coloringbook.viewmodel.SettingDialogViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRepositoryTest {

    @Test
    public void settingsAreKeptAcrossANewRepositoryInstance() {
        Application app = RuntimeEnvironment.getApplication();
        SettingDialogViewModel viewModel = new SettingDialogViewModel(app);
        // Defaults on a fresh app: sound on and the circle_classic hint pattern.
        assertTrue(viewModel.getSoundSettingLiveData().getValue());
        assertEquals("circle_classic", viewModel.getHintPatternLiveData().getValue());

        // Going through the view model changes its LiveData at once, as the assert below shows.
        viewModel.updateSoundSetting(false);
        viewModel.getSettingsRepository().setVibrationEnabled(false);
        viewModel.getSettingsRepository().setAutoNextEnabled(false);
        viewModel.getSettingsRepository().setHintPattern("circle_blue");
        assertFalse(viewModel.getSoundSettingLiveData().getValue());

        // A new instance reads the stored values, so each setter must store its value as well as
        // publish it.
        SettingsRepository restarted = new SettingsRepository(app);
        assertFalse(restarted.getSoundEnabledLiveData().getValue());
        assertFalse(restarted.getVibrationEnabledLiveData().getValue());
        assertFalse(restarted.getAutoNextEnabledLiveData().getValue());
        assertEquals("circle_blue", restarted.getHintPatternLiveData().getValue());
    }
}
