/*
 * Provides the Room plumbing for a database that holds the single Log table. createOpenHelper
 * creates, validates and opens the file. createInvalidationTracker watches that table,
 * clearAllTables empties it, and logDao hands out one shared LogDao2. The delegate callbacks run
 * inside Room's open sequence: they create the tables on a fresh file, check the schema on open
 * and forward lifecycle events to the registered callbacks. The schema is written down in three
 * places that must agree: the CREATE statement, the identity hash and the column list used for
 * validation.
 */
package com.miderex.sdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import db.logs.LogDao;
import db.logs.LogDao2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Written by hand in the style of the app's AppDatabase_Impl: the one table of LogEntity, which
 * LogDao2 reads and writes. The identity hash is the MD5 of the CREATE statement.
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Volatile, so a DAO that one thread writes under the lock in logDao is seen fully built by
     * threads that read the field without locking.
     */
    public volatile LogDao logDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. When a file stored with another version is opened, Room looks for a
        // migration instead of calling onCreate.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The column names, types and NOT NULL flags here must match the TableInfo built
                // in onValidateSchema, or validation fails when the database opens.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `t_qq_3` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, `t_qq_2` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash that Room compares on each open; it must equal the hash
                // passed to RoomOpenHelper at the end of this delegate.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '779df18a92fab47fa256593e78f65539')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the Log table is dropped, and then each registered callback is told of the
                // destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `Log`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference is stored before the invalidation tracker and the
                // callbacks see the opened connection.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(4);
                // The 1 on id is its primary-key position, and the 0 on the other columns means
                // they are not part of the key; all four are NOT NULL, as in the CREATE statement.
                _columnsLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLog.put("t_qq_3", new TableInfo.Column("t_qq_3", "INTEGER", true, 0, null, 1));
                _columnsLog.put("t_qq_1", new TableInfo.Column("t_qq_1", "TEXT", true, 0, null, 1));
                _columnsLog.put("t_qq_2", new TableInfo.Column("t_qq_2", "TEXT", true, 0, null, 1));
                final TableInfo _infoLog = new TableInfo("Log", _columnsLog, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // Reads the real table as SQLite reports it, so any difference in names, types,
                // nullability or keys fails the check.
                final TableInfo _existingLog = TableInfo.read(_db, "Log");
                if (! _infoLog.equals(_existingLog)) {
                    // A false result makes Room refuse to open the database and report this text
                    // with the expected and found schemas.
                    return new RoomOpenHelper.ValidationResult(false, "Log(com.miderex.sdk.db.entity.LogEntity).\n"
                            + " Expected:\n" + _infoLog + "\n"
                            + " Found:\n" + _existingLog);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "779df18a92fab47fa256593e78f65539", "779df18a92fab47fa256593e78f65539");
        // The file name and the helper factory both come from the configuration that the database
        // builder supplied.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only Log is observed; there are no FTS shadow tables or views, so both maps stay empty.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Log");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // DELETE does not reset the AUTOINCREMENT counter, so rows inserted afterwards get ids
            // above the highest id ever used, not ids starting again at 1.
            _db.execSQL("DELETE FROM `Log`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even when the DELETE throws, so the transaction is always closed; the
            // checkpoint and VACUUM run before the exception propagates.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LogDao logDao() {
        // Reads without locking once the DAO exists; the second null check under the lock stops
        // two threads that both saw null from each creating one.
        if (logDao != null) {
            return logDao;
        } else {
            synchronized(this) {
                if(logDao == null) {
                    logDao = new LogDao2(this);
                }
                return logDao;
            }
        }
    }
}
