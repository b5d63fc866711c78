/*
 * Manages one colouring page for the screen: its state, the selected number, the error message and
 * hint count as LiveData; loading and saving of fill progress; and lookups of page data, hint
 * colours, download URL and watermark status. Per-page methods read the pageId field, so setPageId
 * must be called before loadTasks, save, updateWork, isBuiltIn, getPageRatio or getZipDownloadUrl.
 * Fill progress is a list of strings kept as a JSON file. Reading it falls back to an older
 * list-of-FillTask layout and converts each entry. Saving runs on the RxJava io scheduler, writing
 * the task file, then the page bitmap, then the progress record.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Single;

import com.syrovio.color.paint.by.number.coloringbook.model.FillTask;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;
import com.syrovio.color.paint.by.number.coloringbook.view.ColorPattern;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.okdownload.OkDownloadProvider;

import service.AdRevenueTracker;
import repository.AppContainer;
import service.DownloadManager;
import repository.SettingsRepository;
import repository.WatermarkStorage;

import util.AppLogger;
import util.FilePathHelper;
import util.HintCounter;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ColoringViewModel extends AndroidViewModel {
    public enum State {
        LOADING,
        COLORING,
        SHARING,
        PENDING_EXIT
    }
    private static final String TAG = "ColoringViewModel";

    public String pageId;

    public SettingsRepository settingsRepository;
    public AppContainer dataRepository;
    public WatermarkStorage removeWatermarkStorage;
    public AdRevenueTracker valueEventReporter;

    /**
     * Starts in LOADING. It changes only through updateState or direct writes to this public
     * field.
     */
    public MutableLiveData<State> state = new MutableLiveData<>(State.LOADING);
    public MutableLiveData<Integer> currentNumber = new MutableLiveData<>(-1);
    public MutableLiveData<String> errorMessage = new MutableLiveData<>(null);
    /**
     * Read once from HintCounter when the view model is built. Here it is not refreshed when the
     * stored count changes.
     */
    public MutableLiveData<Integer> hintNumber = new MutableLiveData<>(HintCounter.getHintCount(getApplication()));

    public boolean isContinueClicked = false;
    public boolean isRateShowed = false;
    public boolean isAnyRewardShowed = false;

    /**
     * Set in the constructor, so elapsed time counts from when the view model was created, not
     * from when the page was shown.
     */
    private long startTime;// ms

    private boolean isFillerLoading = false;

    public ColoringViewModel(@NonNull Application application) {
        super(application);

        startTime = System.currentTimeMillis();

        settingsRepository = SettingsRepository.getInstance(application.getApplicationContext());

        dataRepository = AppContainer.getInstance(application.getApplicationContext());
        removeWatermarkStorage = dataRepository.getWatermarkStorage();

        valueEventReporter = AdRevenueTracker.getInstance(application.getApplicationContext());
    }

    /**
     * Integer division truncates, so 2999 ms since creation reports 2.
     */
    public long getEntryTimeInSecond() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * Converts a task file saved in the old layout, a JSON array of FillTask objects, into the
     * string form that loadTasks returns. It returns null when reading or parsing throws, and an
     * empty list when the JSON yields no list.
     */
    private ArrayList<String> loadTasksOldFormat(File taskFile, Gson gson) {
        FileReader fileReader = null;
        try {
            ArrayList<String> result = new ArrayList<>();
            fileReader = new FileReader(taskFile);
            ArrayList<FillTask> taskList = gson.fromJson(fileReader, new TypeToken<ArrayList<FillTask>>() {
            }.getType());
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    FillTask fillTask = taskList.get(i);
                    // Worked example: areaIndex 0x01020304 keeps 0x01 as the top byte, moves 0x04
                    // to bits 16-23, keeps 0x02 at bits 8-15 and puts 0x03 at bits 0-7. That gives
                    // 0x01040203, which plus 2^32 is written as 4312007171.
                    int areaIndex = fillTask.areaIndex;
                    // 重排 areaIndex 的字节顺序并加上 2^32，转换为新格式
                    result.add(String.valueOf(((areaIndex & 0xff) << 16
                            | (areaIndex >> 24 & 0xff) << 24
                            | (areaIndex >> 8 & 0xff) << 8
                            | areaIndex >> 16 & 0xff) + 4294967296L));
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the path helper gives an empty path or no task file exists for pageId.
     * Otherwise it parses the file as a JSON array of strings.
     */
    public ArrayList<String> loadTasks() {
        String taskFilePath = FilePathHelper.buildPath(OkDownloadProvider.context, "Documents", "tasks", pageId);
        if (TextUtils.isEmpty(taskFilePath)) {
            return null;
        }

        File taskFile = new File(taskFilePath);
        if (taskFile.exists()) {
            Gson gson = new Gson();
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(taskFile);
                return gson.fromJson(fileReader, new TypeToken<ArrayList<String>>(){}.getType());
            } catch (Exception e) {
                // Any parse failure of the new layout is taken to mean an old-format file, so the
                // same file is read again by the converter. The reader opened here is still closed
                // by the finally block.
                return loadTasksOldFormat(taskFile, gson);
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            return null;
        }
    }

    public boolean checkColorResource(String pageId) {
        return dataRepository.hasColorResource(pageId);

    }

    public void download(String pageId) {
        dataRepository.startDownload(pageId);
    }

    public LiveData<DownloadManager.DownloadStatus> getDownloadStatusLiveData(String pageId) {
        return dataRepository.getDownloadStatusLiveData(pageId);
    }

    public LiveData<String> getHintPatternSettingLiveData() {
        return settingsRepository.getHintPatternLiveData();
    }

    public SettingsRepository getSettingsRepository() {
        return settingsRepository;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public AdRevenueTracker getValueEventReporter() {
        return valueEventReporter;
    }

    /**
     * LiveData.setValue must run on the main thread. Background code would need postValue instead.
     */
    public void updateState(State newState) {
        state.setValue(newState);
    }

    /**
     * 开始一个异步任务 保存进度和图片到本地
     */
    public void save(ArrayList<String> tasks, Bitmap originBitmap, float completion) {
        // Zero completion means nothing was coloured, so neither the task file, the bitmap nor the
        // progress is written.
        if (completion == 0f) {
            return;
        }
        // The Single succeeds only when the download manager invokes the updateWork callback. If
        // saveTasks or saveBitmap throws, the error handler below logs it with the pageId, and the
        // later steps do not run.
        Single.create(emitter ->{
            // The image is written as <root dir>/<pageId>.png. pageId is read when the io thread
            // runs, not when save is called.
            String path = String.format("%s/%s.png", FilePathHelper.getRootDir(OkDownloadProvider.context), pageId);
            File originFile = new File(path);
            //保存缓存
            saveTasks(tasks);
            //保存图片到本地
            FilePathHelper.saveBitmap(originBitmap, originFile.getAbsolutePath());
            // Progress is completion scaled to 0-100 and floored; any positive completion below 0.01
            // is raised to 1 so a started page never reports 0. Example: 0.004 gives floor(0.4)
            // = 0, then 1.
            int progress = (int)Math.floor(completion * 100);
            if (progress == 0 && completion > 0) {
                progress = 1;
            }
            updateWork(progress, success -> emitter.onSuccess(true));
        }).subscribeOn(Schedulers.io())
                .subscribe(ret -> {
                }, ex -> {
                    AppLogger.log(Log.ERROR, TAG, "save fail:" + pageId, ex);
                });
    }

    /**
     * An empty or null list throws, so an empty task file never replaces an existing one. The JSON
     * written here is the array-of-strings layout that loadTasks tries first.
     */
    private void saveTasks(ArrayList<String> tasks) throws Exception {
        if (tasks == null || tasks.size() == 0) {
            throw new IllegalArgumentException("task is null");
        }
        String taskFilePath = FilePathHelper.getTaskFilePath(OkDownloadProvider.context, pageId);
        Gson gson = new Gson();
        String content = gson.toJson(tasks, new TypeToken<ArrayList<String>>(){}.getType());
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(taskFilePath);
            fileWriter.write(content);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Hands the page's progress value, 0-100 as computed in save, to the download manager's queue.
     * The callback is how save learns that the record was taken.
     */
    public void updateWork(int progress, AppContainer.WorkCallback callback) {
        dataRepository.getDownloadManager().enqueue(pageId, progress, callback);
    }

    /**
     * An unknown page counts as not built in.
     */
    public boolean isBuiltIn() {
        RemotePageItem remotePageItem = dataRepository.getPageItem(pageId);
        if (remotePageItem == null) {
            return false;
        }
        return remotePageItem.isBuildIn();
    }
    /**
     * The ratio defaults to 1 when the page is unknown, so callers get a square shape instead of
     * an error.
     */
    public float getPageRatio() {
        RemotePageItem remotePageItem = dataRepository.getPageItem(pageId);
        if (remotePageItem == null) {
            return 1;
        }
        return remotePageItem.getRatio();
    }
    /**
     * Returns a two-element array: index 0 is the background colour and index 1 is the dot colour
     * of the current hint pattern.
     */
    public int[] getHintPatternColor() {
        String patternName = settingsRepository.getHintPatternLiveData().getValue();
        ColorPattern colorPattern = ColorPattern.getByName(patternName);
        return new int[] { colorPattern.getBackgroundColor(), colorPattern.getDotColor() };
    }

    /**
     * Returns null when the page is unknown or has no zip. Example: a URL containing
     * /v2/number_special/ is rewritten to /v2/number_v2/ before it is returned.
     */
    public String getZipDownloadUrl() {
        RemotePageItem remotePageItem = dataRepository.getPageItem(pageId);
        String url = remotePageItem == null? null: remotePageItem.getZip();
        // 将旧的资源路径统一转换为 number_v2 路径
        if(!TextUtils.isEmpty(url)){
            url = url.replace("/v2/number/","/v2/number_v2/");
            url = url.replace("/v2/number_special/","/v2/number_v2/");
        }
        return url;
    }

    /**
     * Both watermark methods delegate to the storage from AppContainer, keyed by the resource id
     * passed in rather than by pageId.
     */
    public boolean isWatermarkRemoved(String resId) {
        return removeWatermarkStorage.isRemoved(resId);

    }

    public void removeWatermark(String resId) {
        removeWatermarkStorage.markRemoved(resId);
    }
}
