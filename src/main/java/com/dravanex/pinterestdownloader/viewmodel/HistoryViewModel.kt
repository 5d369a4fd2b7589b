/*
 * Gives observers one paged LiveData of history rows from a HistoryRepository built with the
 * application, and forwards insert and delete to that repository. The list field is taken once at
 * construction, so everyone observing this view model shares the same LiveData.
 */
package com.dravanex.pinterestdownloader.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.repository.HistoryRepository

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = HistoryRepository(application)

    val allPaging: LiveData<PagedList<History>> = repository.all

    fun insert(history: History) {
        repository.insert(history)
    }

    fun delete(history: History) {
        repository.delete(history)
    }
}
