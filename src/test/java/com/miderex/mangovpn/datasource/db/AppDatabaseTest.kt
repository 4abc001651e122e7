/*
 * Exercises the Room database's DAOs: app rows and their counters, entries looked up by type, and
 * log rows. Each test builds its own database, inserts rows, calls the DAO methods and compares
 * what is read back. The database is closed after each test.
 */
package com.miderex.mangovpn.datasource.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.miderex.mangovpn.datasource.db.entity.AppInfoEntity
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity
import com.miderex.mangovpn.datasource.db.entity.LogEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    // As AppDatabase.buildDatabase does, with main-thread access for the test thread.
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "mango-vpn")
        .allowMainThreadQueries().build()

    /**
     * Closing after each test means the next test opens its own connection.
     */
    @After
    fun close() = db.close()

    @Test
    fun appsCountUsageAndKeepNotUsingProxyFlags() {
        val dao = db.inDao()
        // The two counts start at 0 and at null.
        dao.insertAll(listOf(AppInfoEntity(1, 0, "A", "a", false, 0), AppInfoEntity(2, 0, "B", "b", false, null)))
        dao.increment(1)
        dao.increment(1)
        // App 1 is incremented twice and reaches 2; app 2 starts at null, and the expected list
        // still holds null after its increment.
        dao.increment(2)
        dao.setNotUsingProxy(true, listOf(2))
        assertEquals(listOf(AppInfoEntity(1, 0, "A", "a", false, 2), AppInfoEntity(2, 0, "B", "b", true, null)), db.appInfoDao().getAll())
        assertEquals(listOf("b"), dao.getNotUsingProxyApps().map { it.packageName })
        // An entity holding only its id is enough for the delete, which leaves only app 1.
        dao.delete(AppInfoEntity(2))
        assertEquals(listOf(1), db.getAppInfoDao().getAllAppInfo().map { it.id })
    }

    @Test
    fun harbourAdsAreCachedOnePerType() {
        val dao = db.getCreativeDao()
        val creative = listOf(HarbourAdEntity.AdCreative(cid = 7, title = "t"))
        // Two entries of types 1 and 2; the update then gives type 1 cids [8] and loadCids [7].
        dao.insert(HarbourAdEntity(1, 0, ConcurrentLinkedQueue(listOf(7, 8)), 100L, creative, arrayListOf()))
        dao.insert(HarbourAdEntity(2, 0, ConcurrentLinkedQueue(listOf(9)), 200L, creative, arrayListOf()))
        dao.update(HarbourAdEntity(1, 0, ConcurrentLinkedQueue(listOf(8)), 100L, creative, arrayListOf(7)))
        val ad = dao.getByType(1)!!
        assertEquals(listOf(8), ad.cids!!.toList())
        assertEquals(creative, ad.creative)
        assertEquals(arrayListOf(7), ad.loadCids)
        // Deleting type 1 leaves type 2 and its upin of 200.
        dao.deleteByType(1)
        assertNull(dao.getByType(1))
        assertEquals(200L, dao.getByType(2)!!.upin)
    }

    @Test
    fun allAppsLogsOlderThanSevenDaysAreCounted() {
        val dao = db.logDao()
        val now = System.currentTimeMillis()
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days before now.
        dao.insert(LogEntity("allApps", "old").apply { time = now - 8 * 24 * 3600 * 1000L })
        dao.insert(LogEntity("allApps", "new"))
        dao.insert(LogEntity("apiCall", "x").apply { time = now - 8 * 24 * 3600 * 1000L })
        // Of the two rows dated eight days back, only the allApps one is counted.
        assertEquals(1, dao.countSince(now))
        assertEquals(2, dao.getMode())
        dao.insertJson("[]")
        val logs = dao.getLogs(10)
        // The expected blocks read back are "[]", "[]" and "x".
        assertEquals(listOf("[]", "[]", "x"), logs.map { it.block })
        dao.delete(logs[0])
        // Deleting the first row returned leaves ids 2 and 3, and a limit of 1 returns a single
        // row.
        assertEquals(listOf(2, 3), dao.getLogs(10).map { it.id })
        assertEquals(1, dao.getLogs(1).size)
    }
}
