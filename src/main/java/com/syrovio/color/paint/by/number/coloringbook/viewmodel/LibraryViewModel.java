/*
 * Binds a screen to one category's PageList from the shared AppContainer. setCateId must run
 * before the getters or refresh, because pageList and the three LiveData fields stay null until
 * then. Switching to a different id replaces all four references, so observers of the old LiveData
 * have to subscribe again to the new ones.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import repository.AppContainer;
import repository.PageList;
import repository.SettingsRepository;

import java.util.ArrayList;

public class LibraryViewModel extends AndroidViewModel {
    private static final String TAG = "LibraryViewModel";
    public AppContainer dataRepository;
    public SettingsRepository settingsRepository;
    private String cateId;
    private PageList pageList;
    private LiveData<String> errorMessage;
    private LiveData<Boolean> pageListIsRefreshing;
    private LiveData<ArrayList<RemotePageItem>> pageListLiveData;

    public LibraryViewModel(@NonNull Application application) {
        super(application);
        dataRepository = AppContainer.getInstance(application.getApplicationContext());
        settingsRepository = SettingsRepository.getInstance(application.getApplicationContext());
    }

    /**
     * Repeating the current id does nothing and keeps existing observers attached. A null id
     * always counts as new, since only a non-null current id is compared.
     */
    public void setCateId(String cateId) {
        if (this.cateId != null && this.cateId.equals(cateId)) {
            return;
        }

        this.cateId = cateId;
        pageList = dataRepository.getPageList(cateId);
        pageListLiveData = pageList.getItemsLiveData();
        pageListIsRefreshing = pageList.getIsRefreshing();
        errorMessage = pageList.getErrorMessage();
    }

    public AppContainer getDataRepository() {
        return dataRepository;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getIsRefreshing() {
        return pageListIsRefreshing;
    }

    public LiveData<ArrayList<RemotePageItem>> getPageList() {
        return pageListLiveData;
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    public void refresh() {
        pageList.refresh();
    }
}
