package repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import util.FilePathHelper;

/**
 * The user's works, kept in SharedPreferences (page id to the work as JSON) and listed newest
 * first as LiveData. A work's task file and picture live where FilePathHelper says.
 */
public class WorkRepository {
    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private final HashMap<String, Work> works = new HashMap<>();
    private final MutableLiveData<ArrayList<Work>> worksLiveData = new MutableLiveData<>();

    public WorkRepository(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("works", Context.MODE_PRIVATE);
        // Every value is the JSON string that updateWork stored, keyed by page id.
        for (Object json : preferences.getAll().values()) {
            Work work = gson.fromJson((String) json, Work.class);
            works.put(work.getWorkId(), work);
        }
        // setValue must run on the main thread, so the repository is built there; later changes
        // use postValue.
        worksLiveData.setValue(sortedWorks());
    }

    private ArrayList<Work> sortedWorks() {
        ArrayList<Work> list = new ArrayList<>(works.values());
        // Larger lastModified sorts first: a work saved at 200 comes before one saved at 100.
        Collections.sort(list, (a, b) -> Long.compare(b.getLastModified(), a.getLastModified()));
        return list;
    }

    public synchronized Work getWorkById(String id) {
        return works.get(id);
    }

    public LiveData<ArrayList<Work>> getWorksLiveData() {
        return worksLiveData;
    }

    /**
     * Stores the work's progress with the current time; any thread.
     */
    public synchronized void updateWork(String id, int progress) {
        // A new record replaces the earlier one, and the current time moves the work to the top of
        // the list.
        Work work = new Work(id, progress, System.currentTimeMillis());
        works.put(id, work);
        preferences.edit().putString(id, gson.toJson(work)).apply();
        // postValue lets this run on any thread; several posts made before the main thread runs
        // deliver only the last list.
        worksLiveData.postValue(sortedWorks());
    }

    /**
     * Removing an id with no record still posts the list.
     */
    private synchronized void removeWork(String id, boolean deleteFiles) {
        works.remove(id);
        preferences.edit().remove(id).apply();
        if (deleteFiles) {
            // Delete results are not checked, so a file that is already missing does not stop the
            // removal.
            new File(FilePathHelper.getTaskFilePath(context, id)).delete();
            FilePathHelper.getWorkFile(context, id).delete();
        }
        worksLiveData.postValue(sortedWorks());
    }

    /**
     * Clears the work's progress (its task file, picture and record) so the page starts blank.
     */
    public void restartWork(String id, AppContainer.WorkCallback callback) {
        removeWork(id, true);
        // The callback runs on the calling thread and always gets true.
        callback.onResult(true);
    }

    /**
     * Drops the work from the list; deleteFile also deletes its task file and picture.
     */
    public void trashWork(String id, boolean deleteFile, AppContainer.WorkCallback callback) {
        removeWork(id, deleteFile);
        callback.onResult(true);
    }
}
