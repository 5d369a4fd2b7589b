/*
 * Gives callers a paged, observable list of History rows, plus insert and delete that run off the
 * calling thread. The constructor gets the dao from the PinDatabase instance and builds the paged
 * LiveData once. `all` then returns that same object to every caller.
 */
package com.dravanex.pinterestdownloader.repository

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dravanex.pinterestdownloader.dao.HistoryDao
import com.dravanex.pinterestdownloader.database.PinDatabase
import com.dravanex.pinterestdownloader.entity.History

class HistoryRepository(application: Application) {
    private val historyDao: HistoryDao
    private val allHistory: LiveData<PagedList<History>>


    init {
        val database = PinDatabase.getInstance(application.applicationContext)!!
        historyDao = database.historyDao()

        // Pages are built from the dao's data source factory, ten items per page.
        allHistory = LivePagedListBuilder<Int ,History>(
            historyDao.getAll(),
            /* page size */ 10
        )
            .build()
    }

    val all: LiveData<PagedList<History>>
        get() = allHistory

    /**
     * Returns at once and the write happens on an AsyncTask thread, so a read made straight after
     * may not see it yet; delete works the same way.
     */
    fun insert(history: History) {
        InsertHistoryTask(historyDao).execute(history)
    }

    fun delete(history: History) {
        DeleteHistoryTask(historyDao).execute(history)
    }

    private class InsertHistoryTask internal constructor(val dao: HistoryDao) :
        AsyncTask<History, Void, Unit>() {
        /**
         * Only params[0] is used; insert and delete always pass exactly one History.
         */
        override fun doInBackground(vararg params: History) {
            dao.insertHistory(params[0])
        }
    }

    private class DeleteHistoryTask internal constructor(val dao: HistoryDao) :
        AsyncTask<History, Void, Unit>() {
        override fun doInBackground(vararg params: History) {
            dao.deleteHistory(params[0])
        }
    }
}
