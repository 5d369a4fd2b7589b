/*
 * Room data-access interface for History rows: inserts and deletes single rows, pages through all
 * rows, and watches rows of one type.
 */
package com.dravanex.pinterestdownloader.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.dravanex.pinterestdownloader.entity.History

@Dao
interface HistoryDao {
    @Insert
    fun insertHistory(history: History)

    @Delete
    fun deleteHistory(history: History)

    @Query("SELECT * FROM History")
    fun getAll(): DataSource.Factory<Int, History>

    /**
     * The returned LiveData emits the matching list again whenever the History table changes.
     */
    @Query("SELECT * FROM History WHERE type = :type")
    fun getAllByType(type: Int): LiveData<List<History>>
}
