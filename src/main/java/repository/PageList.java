package repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import util.AppSchedulers;

/**
 * The pages of one catalogue tag (pages/TAG.json under the base URL). refresh loads them off the
 * main thread; until then and while it runs the last items stay.
 */
public class PageList {
    private final String url;
    private final MutableLiveData<ArrayList<RemotePageItem>> items = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isRefreshing = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    public PageList(String baseUrl, String tag) {
        // baseUrl must end with a slash: base X/ and tag animals give X/pages/animals.json.
        url = baseUrl + "pages/" + tag + ".json";
    }

    public LiveData<ArrayList<RemotePageItem>> getItemsLiveData() {
        return items;
    }

    public LiveData<Boolean> getIsRefreshing() {
        return isRefreshing;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Call from the main thread. Items (and a cleared error) or the error message are posted
     * before refreshing turns false.
     */
    public void refresh() {
        // setValue needs the main thread. The worker below can only post.
        isRefreshing.setValue(true);
        AppSchedulers.io().scheduleDirect(() -> {
            try {
                ArrayList<RemotePageItem> list = new Gson().fromJson(fetch(url),
                        new TypeToken<ArrayList<RemotePageItem>>(){}.getType());
                // Items are replaced only after a successful parse. A failed refresh keeps the
                // last items.
                items.postValue(list);
                errorMessage.postValue(null);
            } catch (Exception e) {
                // On failure only the message changes, so the old items stay on screen.
                errorMessage.postValue(e.toString());
            }
            isRefreshing.postValue(false);
        });
    }

    /**
     * The body of a GET as text; any answer but 200 is an IOException.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The status is checked before the stream is read, so an error body is never returned
            // as data.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The body is read as UTF-8 whatever charset the server names.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs after the stream is closed, and also when the status check throws.
            connection.disconnect();
        }
    }
}
