/*
 * Keeps one process-wide Room database for the Log table, built on the first getInstance call from
 * the application context. Right after building, getInstance checks whether the database file
 * exists on disk and, if so, posts true to the LiveData exposed as databaseCreated; nothing else
 * sets that flag.
 */
package com.miderex.sdk.db

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.miderex.sdk.db.entity.LogEntity
import db.logs.LogDao

@Database(entities = [LogEntity::class], version = 1)

abstract class AppDatabase : RoomDatabase() {

    /**
     * postValue lets the flag be set from any thread, and observers receive it on the main thread.
     */
    private val mIsDatabaseCreated = MutableLiveData<Boolean>()

    private fun setDatabaseCreated() {
        mIsDatabaseCreated.postValue(true)
    }

    abstract fun logDao(): LogDao

    private fun updateDatabaseCreated(context: Context) {
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            setDatabaseCreated()
        }
    }

    val databaseCreated: LiveData<Boolean>
        get() = mIsDatabaseCreated

    companion object {

        private var sInstance: AppDatabase? = null

        private const val DATABASE_NAME = "com.barbour.sdk.vpn"

        private fun buildDatabase(appContext: Context): AppDatabase {
            return Room.databaseBuilder(
                appContext, AppDatabase::class.java, DATABASE_NAME
            )
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                    }
                }).build()
        }

        /**
         * Double-checked lock: the inner test stops a thread that waited on the lock from building
         * a second instance.
         */
        fun getInstance(context: Context): AppDatabase {
            if (sInstance == null) {
                synchronized(AppDatabase::class.java) {
                    if (sInstance == null) {
                        sInstance = buildDatabase(context.applicationContext)
                        sInstance!!.updateDatabaseCreated(context.applicationContext)
                    }
                }
            }
            return sInstance!!
        }
    }
}
