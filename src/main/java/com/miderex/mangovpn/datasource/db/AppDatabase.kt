/*
 * A Room database with one lazily built, process-wide instance that exposes three DAOs.
 * getInstance and getDatabase both return that instance, built from the application context. Right
 * after building, it posts true to databaseCreated only if the database file already exists at
 * that moment.
 */
package com.miderex.mangovpn.datasource.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.lifecycle.MutableLiveData
import dao.AppInfoDao
import dao.HarbourAdDao
import dao.LogDao
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class AppDatabase : RoomDatabase() {

    abstract fun appInfoDao(): AppInfoDao
    abstract fun getCreativeDao(): HarbourAdDao
    abstract fun logDao(): LogDao

    fun getAppInfoDao(): AppInfoDao = appInfoDao()

    fun inDao(): AppInfoDao = appInfoDao()

    /**
     * Stays unset until setDatabaseCreated runs; postValue delivers on the main thread, so that
     * call can come from any thread.
     */
    val databaseCreated = MutableLiveData<Boolean>()

    companion object {

        // Used both by Room and by getDatabasePath in updateDatabaseCreated, so both refer to the
        // same file.
        private val databaseName: String = "mango-vpn"

        private var instance: AppDatabase? = null

        private fun buildDatabase(context: Context) =
            Room
                .databaseBuilder(context, AppDatabase::class.java, databaseName)
                .addCallback(DatabaseCallback())
                .build()

        fun getInstance(context: Context): AppDatabase = getDatabase(context)

        // The outer null check skips the lock once an instance exists. The inner check stops two
        // threads that both saw null from each building one. Using applicationContext keeps the
        // instance from holding an Activity.
        fun getDatabase(context: Context): AppDatabase {
            if (instance == null) {
                synchronized(AppDatabase::class.java) {
                    if (instance == null) {
                        instance = buildDatabase(context.applicationContext)
                        instance!!.updateDatabaseCreated(context.applicationContext)
                    }
                }
            }
            return instance!!
        }


        private class DatabaseCallback : RoomDatabase.Callback() {

            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }
        }

        // Moves schema version 1 to 2 by creating the HarbourAd table, with type as its primary
        // key.
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `HarbourAd` (`type` INTEGER, `e` INTEGER," +
                        "`cids` TEXT,`upin` INTEGER,`creative` TEXT,`loadCids` TEXT," +
                        " PRIMARY KEY(`type`))")
            }
        }

    }

    fun updateDatabaseCreated(context: Context) {
        if (context.getDatabasePath(databaseName).exists()) {
            setDatabaseCreated()
        }
    }

    fun setDatabaseCreated() {
        databaseCreated.postValue(true)
    }
}
