package host;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.adapter.LibraryHostPagerAdapter;
import com.syrovio.color.paint.by.number.coloringbook.adapter.MyWorksPagerAdapter;
import com.syrovio.color.paint.by.number.coloringbook.dialog.PreviewDialog;
import com.syrovio.color.paint.by.number.coloringbook.fragment.ColoringFragment;
import com.syrovio.color.paint.by.number.coloringbook.fragment.DailyFragment;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.LibraryHostViewModel;

import app.ads.HostAdManager;

import navigation.BackKeyHandler;

import repository.AppContainer;

/**
 * The app's start screen: three sections (the library's category tabs, the daily pages and the
 * user's works in two tabs) switched by a bar, and over them the full-screen pages (coloring,
 * preview) on the back stack. The back key and earned rewards go to the top screen first.
 */
public class HostActivity extends AppCompatActivity implements HostAdManager.RewardListener {
    /**
     * Indexes into sectionViews and sectionButtons, which are listed in the same order.
     */
    private static final int SECTION_LIBRARY = 0;
    private static final int SECTION_DAILY = 1;

    /** The part of the window the system bars cover. */
    private final Rect safeArea = new Rect();
    private HostAdManager adManager;
    private View sections;
    private View[] sectionViews;
    private TextView[] sectionButtons;
    private int currentSection;
    private LibraryHostPagerAdapter libraryAdapter;
    private MyWorksPagerAdapter myWorksAdapter;
    private Fragment dailyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        // The insets are kept in safeArea and returned as they came, so child views still get
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.host_root), (v, insets) -> {
            safeArea.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        sections = findViewById(R.id.host_sections);
        adManager = new HostAdManager(this, this);
        adManager.load();

        FragmentManager manager = getSupportFragmentManager();
        // The tabs start empty and are filled when the categories arrive below.
        libraryAdapter = new LibraryHostPagerAdapter(manager, null);
        ViewPager libraryPager = findViewById(R.id.library_pager);
        libraryPager.setAdapter(libraryAdapter);
        ((TabLayout) findViewById(R.id.library_tabs)).setupWithViewPager(libraryPager);
        LibraryHostViewModel libraryHostViewModel = ViewModelProviders.of(this).get(LibraryHostViewModel.class);
        libraryHostViewModel.getCategories().observe(this, libraryAdapter::setCategories);
        // Without categories the library has no tabs: it offers to load them again instead.
        View libraryFail = findViewById(R.id.library_fail);
        AppContainer.getInstance(this).getCategoriesError().observe(this, error ->
                libraryFail.setVisibility(error != null ? View.VISIBLE : View.GONE));
        // The panel hides at once. The categories error shows it again if the new load fails.
        findViewById(R.id.library_retry).setOnClickListener(v -> {
            libraryFail.setVisibility(View.GONE);
            libraryHostViewModel.getCategories();
        });

        myWorksAdapter = new MyWorksPagerAdapter(this, manager);
        ViewPager myWorksPager = findViewById(R.id.my_works_pager);
        myWorksPager.setAdapter(myWorksAdapter);
        ((TabLayout) findViewById(R.id.my_works_tabs)).setupWithViewPager(myWorksPager);

        // After a recreation the fragment manager has already restored the daily page. Looking it
        // up first avoids adding a second copy.
        dailyFragment = manager.findFragmentById(R.id.daily_section);
        if (dailyFragment == null) {
            dailyFragment = new DailyFragment();
            manager.beginTransaction().add(R.id.daily_section, dailyFragment).commit();
        }

        sectionViews = new View[]{findViewById(R.id.library_section), findViewById(R.id.daily_section),
                findViewById(R.id.my_works_section)};
        sectionButtons = new TextView[]{findViewById(R.id.section_library), findViewById(R.id.section_daily),
                findViewById(R.id.section_my_works)};
        for (int i = 0; i < sectionButtons.length; i++) {
            final int section = i;
            sectionButtons[i].setOnClickListener(v -> showSection(section));
        }
        // Every creation starts on the library, because currentSection is not saved.
        showSection(SECTION_LIBRARY);
    }

    private void showSection(int section) {
        currentSection = section;
        // Only the chosen section is visible, and its button gets the selected color.
        for (int i = 0; i < sectionViews.length; i++) {
            sectionViews[i].setVisibility(i == section ? View.VISIBLE : View.GONE);
            sectionButtons[i].setTextColor(ContextCompat.getColor(this,
                    i == section ? R.color.host_section_text_selected : R.color.host_section_text));
        }
    }

    /**
     * The top full-screen page when there is one, else the page of the section on screen.
     */
    private Fragment getTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // A non-empty back stack means a page opened by showPage is on top in host_page.
        if (manager.getBackStackEntryCount() > 0) {
            return manager.findFragmentById(R.id.host_page);
        }
        if (currentSection == SECTION_DAILY) {
            return dailyFragment;
        }
        return currentSection == SECTION_LIBRARY
                ? libraryAdapter.getPrimaryFragment() : myWorksAdapter.getPrimaryFragment();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getTopFragment();
        // A screen that does not handle the key gets the default back, which pops the top page or
        // finishes.
        if (top instanceof BackKeyHandler && ((BackKeyHandler) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The top screen grants the reward: a preview takes it as the watermark removal it asked for.
     */
    @Override
    public void onRewardEarned() {
        Fragment top = getTopFragment();
        // A back-key screen takes precedence. The preview is reached only when the top screen is
        // not a BackKeyHandler.
        if (top instanceof BackKeyHandler) {
            ((BackKeyHandler) top).onRewarded();
        } else if (top instanceof PreviewDialog) {
            ((PreviewDialog) top).onWatermarkRemoved();
        }
    }

    private void showPage(Fragment page) {
        // The page is added over the sections, not replaced, and goes on the back stack so back
        // removes it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.host_page, page)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the coloring page over the whole window; back returns to the screen it came from.
     *
     * @param fragment     the screen the page is opened from
     * @param showStartAd  false when the page was just unlocked with a reward video
     */
    public void startColoring(Fragment fragment, String id, String from, int position, boolean showStartAd) {
        showPage(ColoringFragment.newInstance(id, from, position, showStartAd));
    }

    /**
     * Opens the preview of a work over the whole window.
     *
     * @param shared the view the work is shown in on the opening screen
     */
    public void showCompletedWork(Fragment fragment, String id, String from, int position, View shared) {
        showPage(PreviewDialog.newInstance(id, from, position));
    }

    /**
     * A page is about to open: the ads it may show are asked for.
     */
    public void beforePageOpen() {
        adManager.load();
    }

    /**
     * The same Rect is returned each time and updated in place when insets change. It stays empty
     * until the first insets arrive.
     */
    public Rect getSafeArea() {
        return safeArea;
    }

    public boolean isRewardReady() {
        return adManager.isRewardReady();
    }

    /**
     * @param type what the reward is for; the top screen grants it when it is earned
     */
    public void showRewardAd(String type) {
        // A reward that is earned comes back through onRewardEarned.
        adManager.showReward();
    }

    public void requestAd() {
        adManager.load();
    }

    public boolean isInterstitialReady() {
        return adManager.isInterstitialReady();
    }

    public void showStartAd() {
        adManager.showInterstitial();
    }

    public void showDoneAd() {
        adManager.showInterstitial();
    }

    /**
     * The coloring page is up: the sections it covers are taken off the screen.
     */
    public void dismissOverlay() {
        // INVISIBLE, unlike GONE, keeps the sections' layout, so showing them again needs no new
        // measuring.
        sections.setVisibility(View.INVISIBLE);
    }

    /**
     * The coloring page is gone: the sections show again.
     */
    public void release() {
        sections.setVisibility(View.VISIBLE);
    }

    public void onPreviewShown() {
        sections.setVisibility(View.INVISIBLE);
    }

    public void onPreviewHidden() {
        sections.setVisibility(View.VISIBLE);
    }
}
