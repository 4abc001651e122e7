/*
 * Builds the real AppDatabase in Room with main-thread queries allowed and uses the log DAO as a
 * queue. Rows come back in insert order with generated ids 1 and 2. After id 1 is deleted, the
 * next insert gets id 3, so a deleted id is not reused here.
 */
package com.miderex.sdk.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.miderex.sdk.db.entity.LogEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The manifest's com.miderex.mangovpn.AppApplication does not compile yet: a plain Application.
@RunWith(RobolectricTestRunner::class)
class SdkAppDatabaseTest {
    @Test
    fun logQueueKeepsRowsUntilDeleted() {
        // As AppDatabase.buildDatabase does, with main-thread access for the test thread.
        val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "com.barbour.sdk.vpn")
            .allowMainThreadQueries().build()
        val dao = db.logDao()
        dao.insert(LogEntity("sdkInitCount", "a"))
        dao.insert(LogEntity("disconnect", "b"))
        val logs = dao.getLogs(10)
        assertEquals(listOf(1 to "a", 2 to "b"), logs.map { it.id to it.block })
        // Deletes the entity read back from getLogs, so it carries its stored id.
        dao.delete(logs[0])
        dao.insert(LogEntity("disconnect", "c"))
        assertEquals(listOf(2 to "b", 3 to "c"), dao.getLogs(10).map { it.id to it.block })
        db.close()
    }
}
