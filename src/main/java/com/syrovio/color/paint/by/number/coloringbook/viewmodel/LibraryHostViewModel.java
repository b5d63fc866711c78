/*
 * Hands out the category LiveData held by the shared AppContainer; beyond that container reference
 * the ViewModel keeps no state, and each getCategories call returns whatever the container gives.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.syrovio.color.paint.by.number.coloringbook.model.CategoryModel;

import repository.AppContainer;

import java.util.ArrayList;

public class LibraryHostViewModel extends AndroidViewModel {
    private static final String TAG = "LibraryHostViewModel";
    private AppContainer dataRepository;

    public LibraryHostViewModel(@NonNull Application application) {
        super(application);
        dataRepository = AppContainer.getInstance(application.getApplicationContext());
    }

    public LiveData<ArrayList<CategoryModel>> getCategories() {
        return dataRepository.getCategories();
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }
}
