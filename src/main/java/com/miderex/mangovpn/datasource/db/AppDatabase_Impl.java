/*
 * Defines a five-table Room database, builds the SQLite open helper that creates, drops, validates
 * and opens those tables, and hands out one lazily created instance of each of three DAO types.
 * createOpenHelper wraps a RoomOpenHelper delegate in the configuration's open-helper factory; a
 * new database gets the tables plus an identity-hash row, and every open stores the connection,
 * starts invalidation tracking and then notifies registered callbacks. The table names in the
 * create, drop, tracker and clear statements and the column lists checked in onValidateSchema must
 * stay in step, or opening fails validation.
 */
package com.miderex.mangovpn.datasource.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.AppInfoDao;
import dao.HarbourAdDao;
import dao.LogDao;
import dao.AppInfoDaoImpl;
import dao.HarbourAdDaoImpl;
import dao.LogDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Each DAO field is volatile so the unlocked first read in its getter sees a fully constructed
     * instance published by another thread.
     */
    public volatile AppInfoDao appInfoDao;

    public volatile HarbourAdDao hostDao;

    public volatile LogDao logDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 given to Delegate is the schema version; the two strings after the delegate are
        // the identity hash, which is the same string written into room_master_table, and a legacy
        // hash, and Room compares these against the stored value when opening.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // InstalledApps and HarbourAd leave every column nullable, their primary keys
                // included, while Hosts, Log and LogHost declare every column NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `InstalledApps` (`id` INTEGER, `t_qq_5` INTEGER, `t_qq_1` TEXT, `t_qq_2` TEXT, `t_qq_3` INTEGER, `t_qq_4` INTEGER, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Hosts` (`id` INTEGER NOT NULL, `t_qq_4` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, `t_qq_2` TEXT NOT NULL, `t_qq_3` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // AUTOINCREMENT on Log.id keeps SQLite from reusing ids of deleted rows.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `t_qq_3` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, `t_qq_2` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `LogHost` (`t_qq_2` INTEGER NOT NULL, `t_qq_3` INTEGER NOT NULL, `t_qq_4` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, PRIMARY KEY(`t_qq_2`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `HarbourAd` (`type` INTEGER, `e` INTEGER, `cids` TEXT, `upin` INTEGER, `creative` TEXT, `loadCids` TEXT, PRIMARY KEY(`type`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash, and it must match the first hash string passed
                // to RoomOpenHelper below or later opens report a schema mismatch.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eec87efa8e64e68810dc00d94d6bf547')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the five entity tables are dropped; room_master_table stays, and the
                // callbacks then get onDestructiveMigration.
                _db.execSQL("DROP TABLE IF EXISTS `InstalledApps`");
                _db.execSQL("DROP TABLE IF EXISTS `Hosts`");
                _db.execSQL("DROP TABLE IF EXISTS `Log`");
                _db.execSQL("DROP TABLE IF EXISTS `LogHost`");
                _db.execSQL("DROP TABLE IF EXISTS `HarbourAd`");
                // mCallbacks is null when no callbacks were registered, so each callback loop is
                // guarded.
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
                // The connection is stored before the invalidation tracker is initialised on it,
                // and the callbacks run last so they see a ready database.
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
                // Runs before migration steps, removing full-text-search sync triggers that DBUtil
                // finds.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Column arguments are name, SQL type, notNull, primary-key position (1 for the
                // key, 0 otherwise), default value (none) and a creation-source flag.
                final HashMap<String, TableInfo.Column> _columnsInstalledApps = new HashMap<String, TableInfo.Column>(6);
                _columnsInstalledApps.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsInstalledApps.put("t_qq_5", new TableInfo.Column("t_qq_5", "INTEGER", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_1", new TableInfo.Column("t_qq_1", "TEXT", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_2", new TableInfo.Column("t_qq_2", "TEXT", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_3", new TableInfo.Column("t_qq_3", "INTEGER", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_4", new TableInfo.Column("t_qq_4", "INTEGER", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysInstalledApps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesInstalledApps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoInstalledApps = new TableInfo("InstalledApps", _columnsInstalledApps, _foreignKeysInstalledApps, _indicesInstalledApps);
                // TableInfo.read inspects the live schema; any difference in columns, types,
                // nullability or key position fails validation here, returning both layouts, and
                // later tables are not checked.
                final TableInfo _existingInstalledApps = TableInfo.read(_db, "InstalledApps");
                if (! _infoInstalledApps.equals(_existingInstalledApps)) {
                    return new RoomOpenHelper.ValidationResult(false, "InstalledApps(com.miderex.mangovpn.datasource.db.entity.AppInfoEntity).\n"
                            + " Expected:\n" + _infoInstalledApps + "\n"
                            + " Found:\n" + _existingInstalledApps);
                }
                final HashMap<String, TableInfo.Column> _columnsHosts = new HashMap<String, TableInfo.Column>(5);
                // Hosts columns pass notNull true to match its NOT NULL DDL, unlike InstalledApps
                // above.
                _columnsHosts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsHosts.put("t_qq_4", new TableInfo.Column("t_qq_4", "INTEGER", true, 0, null, 1));
                _columnsHosts.put("t_qq_1", new TableInfo.Column("t_qq_1", "TEXT", true, 0, null, 1));
                _columnsHosts.put("t_qq_2", new TableInfo.Column("t_qq_2", "TEXT", true, 0, null, 1));
                _columnsHosts.put("t_qq_3", new TableInfo.Column("t_qq_3", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHosts = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHosts = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHosts = new TableInfo("Hosts", _columnsHosts, _foreignKeysHosts, _indicesHosts);
                final TableInfo _existingHosts = TableInfo.read(_db, "Hosts");
                if (! _infoHosts.equals(_existingHosts)) {
                    return new RoomOpenHelper.ValidationResult(false, "Hosts(com.miderex.mangovpn.datasource.db.entity.HostEntity).\n"
                            + " Expected:\n" + _infoHosts + "\n"
                            + " Found:\n" + _existingHosts);
                }
                final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(4);
                _columnsLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLog.put("t_qq_3", new TableInfo.Column("t_qq_3", "INTEGER", true, 0, null, 1));
                _columnsLog.put("t_qq_1", new TableInfo.Column("t_qq_1", "TEXT", true, 0, null, 1));
                _columnsLog.put("t_qq_2", new TableInfo.Column("t_qq_2", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLog = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLog = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLog = new TableInfo("Log", _columnsLog, _foreignKeysLog, _indicesLog);
                final TableInfo _existingLog = TableInfo.read(_db, "Log");
                if (! _infoLog.equals(_existingLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "Log(com.miderex.mangovpn.datasource.db.entity.LogEntity).\n"
                            + " Expected:\n" + _infoLog + "\n"
                            + " Found:\n" + _existingLog);
                }
                final HashMap<String, TableInfo.Column> _columnsLogHost = new HashMap<String, TableInfo.Column>(4);
                // LogHost has no id column; its primary key is t_qq_2, so key position 1 goes on
                // that column.
                _columnsLogHost.put("t_qq_2", new TableInfo.Column("t_qq_2", "INTEGER", true, 1, null, 1));
                _columnsLogHost.put("t_qq_3", new TableInfo.Column("t_qq_3", "INTEGER", true, 0, null, 1));
                _columnsLogHost.put("t_qq_4", new TableInfo.Column("t_qq_4", "INTEGER", true, 0, null, 1));
                _columnsLogHost.put("t_qq_1", new TableInfo.Column("t_qq_1", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLogHost = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLogHost = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLogHost = new TableInfo("LogHost", _columnsLogHost, _foreignKeysLogHost, _indicesLogHost);
                final TableInfo _existingLogHost = TableInfo.read(_db, "LogHost");
                if (! _infoLogHost.equals(_existingLogHost)) {
                    return new RoomOpenHelper.ValidationResult(false, "LogHost(com.miderex.mangovpn.datasource.db.entity.LogHostEntity).\n"
                            + " Expected:\n" + _infoLogHost + "\n"
                            + " Found:\n" + _existingLogHost);
                }
                final HashMap<String, TableInfo.Column> _columnsHarbourAd = new HashMap<String, TableInfo.Column>(6);
                // HarbourAd is keyed on the nullable type column.
                _columnsHarbourAd.put("type", new TableInfo.Column("type", "INTEGER", false, 1, null, 1));
                _columnsHarbourAd.put("e", new TableInfo.Column("e", "INTEGER", false, 0, null, 1));
                _columnsHarbourAd.put("cids", new TableInfo.Column("cids", "TEXT", false, 0, null, 1));
                _columnsHarbourAd.put("upin", new TableInfo.Column("upin", "INTEGER", false, 0, null, 1));
                _columnsHarbourAd.put("creative", new TableInfo.Column("creative", "TEXT", false, 0, null, 1));
                _columnsHarbourAd.put("loadCids", new TableInfo.Column("loadCids", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHarbourAd = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHarbourAd = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHarbourAd = new TableInfo("HarbourAd", _columnsHarbourAd, _foreignKeysHarbourAd, _indicesHarbourAd);
                final TableInfo _existingHarbourAd = TableInfo.read(_db, "HarbourAd");
                if (! _infoHarbourAd.equals(_existingHarbourAd)) {
                    return new RoomOpenHelper.ValidationResult(false, "HarbourAd(com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity).\n"
                            + " Expected:\n" + _infoHarbourAd + "\n"
                            + " Found:\n" + _existingHarbourAd);
                }
                // Reached only when all five tables matched their expected layouts.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "eec87efa8e64e68810dc00d94d6bf547", "65da5acecf78f0669c6a556fa80bf8d4");
        // The database file name comes from Room's configuration; with a null name the helper
        // opens an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory supplied in the configuration decides which SQLite implementation actually
        // opens the file.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because no shadow tables or views are declared; the five names
        // listed are the tables whose writes notify observers.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "InstalledApps","Hosts","Log","LogHost","HarbourAd");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All five deletes share one transaction, so the tables are emptied together or, on
            // failure, not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `InstalledApps`");
            _db.execSQL("DELETE FROM `Hosts`");
            _db.execSQL("DELETE FROM `Log`");
            _db.execSQL("DELETE FROM `LogHost`");
            _db.execSQL("DELETE FROM `HarbourAd`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally so it happens even after a failed delete; a FULL checkpoint moves
            // write-ahead-log content into the main file before VACUUM.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds
            // an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AppInfoDao appInfoDao() {
        // Double-checked locking: the fast path skips the lock, and the recheck under the lock on
        // this stops two threads from each building a DAO.
        if (appInfoDao != null) {
            return appInfoDao;
        } else {
            synchronized(this) {
                if(appInfoDao == null) {
                    appInfoDao = new AppInfoDaoImpl(this);
                }
                return appInfoDao;
            }
        }
    }

    /**
     * Same lazy pattern.
     */
    @Override
    public HarbourAdDao getCreativeDao() {
        // The field is named hostDao but holds the HarbourAdDao instance this getter returns.
        if (hostDao != null) {
            return hostDao;
        } else {
            synchronized(this) {
                if(hostDao == null) {
                    hostDao = new HarbourAdDaoImpl(this);
                }
                return hostDao;
            }
        }
    }

    @Override
    public LogDao logDao() {
        if (logDao != null) {
            return logDao;
        } else {
            synchronized(this) {
                if(logDao == null) {
                    logDao = new LogDaoImpl(this);
                }
                return logDao;
            }
        }
    }
}
