package repository;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.CategoryModel;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import service.DownloadManager;
import service.DownloadManager.DownloadState;
import service.DownloadManager.DownloadStatus;
import util.AppLogger;
import util.AppSchedulers;
import util.FilePathHelper;

/**
 * The app's data: the catalogue (categories and page lists from the server at the base URL
 * setting), page zip downloads into Documents/zips, and the device's stores of works, unlocks and
 * watermark removals. One instance per application.
 */
public class AppContainer {
    private static AppContainer instance;
    private final Context context;
    private final String baseUrl;
    private final HashMap<String, PageList> pageLists = new HashMap<>();
    private final MutableLiveData<ArrayList<CategoryModel>> categories = new MutableLiveData<>();
    private volatile boolean categoriesLoading;
    private final MutableLiveData<String> categoriesError = new MutableLiveData<>();
    private final HashMap<String, MutableLiveData<DownloadStatus>> downloads = new HashMap<>();
    private final HashSet<String> running = new HashSet<>();
    private final WorkRepository workRepository;
    private final WatermarkStorage watermarkStorage;
    private final UnlockManager unlockManager;
    private final DownloadManager downloadManager;

    /**
     * Tells whether a work operation succeeded.
     */
    public interface WorkCallback {
        void onResult(Boolean success);
    }

    private AppContainer(Context context) {
        this.context = context;
        baseUrl = context.getString(R.string.catalogue_base_url);
        workRepository = new WorkRepository(context);
        watermarkStorage = new WatermarkStorage(context);
        unlockManager = new UnlockManager(context);
        downloadManager = new DownloadManager(workRepository);
    }

    public static synchronized AppContainer getInstance(Context context) {
        // A different application context gets a new instance. The old one's page lists and
        // download states are not carried over.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppContainer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The categories, loaded off the main thread on the first call (and on later calls while
     * none could be loaded). Call from the main thread.
     */
    public LiveData<ArrayList<CategoryModel>> getCategories() {
        // The flag stops a second load while one runs. After a failed load the value is still
        // null, so the next call tries again.
        if (categories.getValue() == null && !categoriesLoading) {
            categoriesLoading = true;
            AppSchedulers.io().scheduleDirect(() -> {
                String error = null;
                try {
                    categories.postValue(new Gson().fromJson(PageList.fetch(baseUrl + "categories.json"),
                            new TypeToken<ArrayList<CategoryModel>>(){}.getType()));
                } catch (Exception e) {
                    AppLogger.log(Log.WARN, "AppContainer", "categories not loaded", e);
                    error = e.toString();
                }
                // The flag is cleared before the error is posted, so an observer of the error can
                // start a new load.
                categoriesLoading = false;
                // A null error is posted on success, which hides an earlier failure.
                categoriesError.postValue(error);
            });
        }
        return categories;
    }

    /**
     * Why the last load of the categories failed, or null when it did not; getCategories tries
     * again.
     */
    public LiveData<String> getCategoriesError() {
        return categoriesError;
    }

    /**
     * The page list of a tag; made and refreshed on the first call. Call from the main thread.
     */
    public PageList getPageList(String tag) {
        // pageLists is not synchronized, so this and getPageItem are main-thread only.
        PageList pageList = pageLists.get(tag);
        if (pageList == null) {
            pageList = new PageList(baseUrl, tag);
            pageLists.put(tag, pageList);
            pageList.refresh();
        }
        return pageList;
    }

    /**
     * The page with this id from the page lists loaded so far, or null.
     */
    public RemotePageItem getPageItem(String id) {
        // If an id is in several tags, the first list searched wins.
        for (PageList pageList : pageLists.values()) {
            ArrayList<RemotePageItem> items = pageList.getItemsLiveData().getValue();
            if (items != null) {
                for (RemotePageItem item : items) {
                    if (item.getRawId().equals(id)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public WorkRepository getWorkRepository() {
        return workRepository;
    }

    public WatermarkStorage getWatermarkStorage() {
        return watermarkStorage;
    }

    public UnlockManager getUnlockManager() {
        return unlockManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public void clearGlideDiskCache() {
        Glide.get(context).clearDiskCache();
    }

    /**
     * The page is in Documents/zips or ships with the app.
     */
    public boolean isPageDownloaded(String id) {
        if (new File(FilePathHelper.getPath(context, "Documents", "zips", id + ".zip")).exists()) {
            return true;
        }
        // Opening the asset only tests that it exists. The stream is closed at once.
        try (InputStream in = context.getAssets().open("build_in_pages/" + id + ".zip")) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean hasColorResource(String id) {
        return isPageDownloaded(id);
    }

    /**
     * Synchronized because downloads run on the IO thread too. Each id keeps one LiveData, so
     * observers also see later downloads.
     */
    public synchronized LiveData<DownloadStatus> getDownloadStatusLiveData(String id) {
        MutableLiveData<DownloadStatus> status = downloads.get(id);
        if (status == null) {
            status = new MutableLiveData<>();
            downloads.put(id, status);
        }
        return status;
    }

    /**
     * Downloads a page of the loaded page lists; an unknown id fails at once.
     */
    public void startDownload(String id) {
        RemotePageItem item = getPageItem(id);
        if (item == null) {
            ((MutableLiveData<DownloadStatus>) getDownloadStatusLiveData(id)).postValue(new DownloadStatus(DownloadState.FAIL, 0));
        } else {
            downloadPage(item);
        }
    }

    /**
     * Fetches the page's zip off the main thread into Documents/zips/ID.zip: RUNNING with its
     * progress, then COMPLETE, or FAIL (and no file) on any error. A running download is not
     * started again.
     */
    public void downloadPage(RemotePageItem item) {
        String id = item.getRawId();
        MutableLiveData<DownloadStatus> status = (MutableLiveData<DownloadStatus>) getDownloadStatusLiveData(id);
        synchronized (this) {
            // add is false when the id is already downloading, and then nothing is posted.
            if (!running.add(id)) {
                return;
            }
        }
        status.postValue(new DownloadStatus(DownloadState.RUNNING, 0));
        AppSchedulers.io().scheduleDirect(() -> {
            File target = new File(FilePathHelper.getPath(context, "Documents", "zips", id + ".zip"));
            // Written to a .part file and renamed only when whole, so isPageDownloaded never finds
            // a partial zip.
            File part = new File(target.getPath() + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.getZip()).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + item.getZip());
                    }
                    // -1 when the server sends no length. Progress then stays 0 until COMPLETE.
                    long length = connection.getContentLength();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (length > 0) {
                                // The multiply is done in long, so large files do not overflow.
                                // 1,500,000 of 3,000,000 bytes gives 50.
                                status.postValue(new DownloadStatus(DownloadState.RUNNING, (int) (done * 100 / length)));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // A failed rename goes to the catch and counts as FAIL.
                if (!part.renameTo(target)) {
                    throw new IOException("cannot move " + part);
                }
                status.postValue(new DownloadStatus(DownloadState.COMPLETE, 100));
            } catch (Exception e) {
                // The partial file is removed on any failure.
                part.delete();
                AppLogger.log(Log.WARN, "AppContainer", "download fail: " + id, e);
                status.postValue(new DownloadStatus(DownloadState.FAIL, 0));
            }
            // Removed only after the final status, so a new download of this id cannot start while
            // the old one still posts. Inside the lambda `this` is the AppContainer, the same lock
            // as above.
            synchronized (this) {
                running.remove(id);
            }
        });
    }
}
