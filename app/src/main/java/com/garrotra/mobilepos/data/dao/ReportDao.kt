/*
 * Runs report SQL built at run time, which Room cannot check when compiling, and maps each result
 * row by column name.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.garrotra.mobilepos.data.model.DaoReportNameTotalValue

@Dao
interface ReportDao {
    /** Runs a report query whose columns are name, total and value. */
    @RawQuery
    fun getReport(query: SupportSQLiteQuery): List<DaoReportNameTotalValue>
}
