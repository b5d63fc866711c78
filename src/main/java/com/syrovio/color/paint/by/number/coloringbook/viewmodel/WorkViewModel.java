/*
 * Reads saved works from the work repository inside the shared AppContainer, either one work by id
 * or the LiveData list of all works. Unlike the other ViewModels, it passes the Application
 * itself, not its application context, to AppContainer.getInstance.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.syrovio.color.paint.by.number.coloringbook.model.Work;

import repository.AppContainer;

import java.util.ArrayList;

public class WorkViewModel extends AndroidViewModel {
    public AppContainer dataRepository;

    public WorkViewModel(@NonNull Application application) {
        super(application);
        dataRepository = AppContainer.getInstance(application);
    }

    public AppContainer getDataRepository() {
        return dataRepository;
    }

    public Work getWork(String workId) {
        return dataRepository.getWorkRepository().getWorkById(workId);
    }

    public LiveData<ArrayList<Work>> getWorksLiveData() {
        return dataRepository.getWorkRepository().getWorksLiveData();
    }
}
