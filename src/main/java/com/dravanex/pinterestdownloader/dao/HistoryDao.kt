package com.dravanex.pinterestdownloader.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import com.dravanex.pinterestdownloader.entity.History

interface HistoryDao {
    fun insertHistory(history: History)

    fun deleteHistory(history: History)

    /**
     * Paged source of every history row, for a paged list.
     */
    fun getAll(): DataSource.Factory<Int, History>

    fun getAllByType(type: Int): LiveData<List<History>>
}
