package util;

import android.content.res.Resources;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.R;

/**
 * Reward and ad settings, read from the app's resources: hints per reward, whether rewards and the
 * start interstitial are on, and the protection windows (seconds after first start without ads).
 */
public class CoinManager {
    private static CoinManager instance;

    public static synchronized CoinManager getInstance() {
        if (instance == null) {
            instance = new CoinManager();
        }
        return instance;
    }

    private Resources resources() {
        // Values are read from resources on every call and need OkDownloadProvider.context to be
        // set.
        return OkDownloadProvider.context.getResources();
    }

    public boolean isRewardEnabled() {
        return resources().getBoolean(R.bool.reward_enabled);
    }

    /**
     * Hints one reward adds.
     */
    public int getRewardCount() {
        return resources().getInteger(R.integer.reward_hint_count);
    }

    /**
     * What the reward dialog promises: the same hints as getRewardCount.
     */
    public int getRewardAmount() {
        // Reads the same resource, so the promise and the grant cannot differ.
        return getRewardCount();
    }

    public boolean isStartInterstitialEnabled() {
        return resources().getBoolean(R.bool.start_interstitial_enabled);
    }

    public long getStartProtectSeconds() {
        // The resource integer widened to long, in seconds.
        return resources().getInteger(R.integer.start_protect_seconds);
    }

    public long getBackProtectSeconds() {
        return resources().getInteger(R.integer.back_protect_seconds);
    }
}
