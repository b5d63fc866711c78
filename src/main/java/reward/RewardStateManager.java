package reward;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

/**
 * Holds the loading state of each kind of rewarded ad (by key, e.g. "reward") for the screens that
 * wait on it. Call from the main thread.
 */
public class RewardStateManager {
    private static RewardStateManager instance;
    /**
     * One LiveData per key, made on first use, so observers and setState share the same object.
     */
    private final HashMap<String, MutableLiveData<RewardState>> states = new HashMap<>();

    public static class RewardState {
        public enum State {
            LOADING,
            FAIL,
            EMPTY,
            READY
        }

        public final State state;

        public RewardState(State state) {
            this.state = state;
        }
    }

    public static synchronized RewardStateManager getInstance() {
        if (instance == null) {
            instance = new RewardStateManager();
        }
        return instance;
    }

    /**
     * Not synchronized; the class relies on main-thread callers.
     */
    private MutableLiveData<RewardState> stateOf(String key) {
        MutableLiveData<RewardState> liveData = states.get(key);
        if (liveData == null) {
            // A new key holds no value, so its observers receive nothing until setState.
            liveData = new MutableLiveData<>();
            states.put(key, liveData);
        }
        return liveData;
    }

    public LiveData<RewardState> getStateLiveData(String key) {
        return stateOf(key);
    }

    public void setState(String key, RewardState.State state) {
        // LiveData.setValue must be called on the main thread.
        stateOf(key).setValue(new RewardState(state));
    }
}
