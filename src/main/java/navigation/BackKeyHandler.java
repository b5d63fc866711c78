package navigation;

/**
 * A screen of the host that gets the back key and earned rewards before the host does.
 */
public interface BackKeyHandler {
    /**
     * @return true when the screen handled the press
     */
    boolean onBackPressed();

    /**
     * @return true when the screen used the reward
     */
    boolean onRewarded();
}
