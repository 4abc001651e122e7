package com.miderex.mangovpn.datasource.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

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

    public volatile AppInfoDao appInfoDao;

    public volatile HarbourAdDao hostDao;

    public volatile LogDao logDao;

    @Override
    public q1.c_2 createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 schema; the two hash strings must match the identity hash written into
        // room_master_table, or opening fails validation.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(q1.b_2 _db) {
                // Column names here must match onValidateSchema exactly; any change to types,
                // nullability or primary keys needs matching edits in both places and a new
                // identity hash.
                _db.U("CREATE TABLE IF NOT EXISTS `InstalledApps` (`id` INTEGER, `t_qq_5` INTEGER, `t_qq_1` TEXT, `t_qq_2` TEXT, `t_qq_3` INTEGER, `t_qq_4` INTEGER, PRIMARY KEY(`id`))");
                _db.U("CREATE TABLE IF NOT EXISTS `Hosts` (`id` INTEGER NOT NULL, `t_qq_4` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, `t_qq_2` TEXT NOT NULL, `t_qq_3` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // Only Log has AUTOINCREMENT, so its ids are never reused after deletes; LogHost
                // is keyed by t_qq_2 instead of id.
                _db.U("CREATE TABLE IF NOT EXISTS `Log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `t_qq_3` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, `t_qq_2` TEXT NOT NULL)");
                _db.U("CREATE TABLE IF NOT EXISTS `LogHost` (`t_qq_2` INTEGER NOT NULL, `t_qq_3` INTEGER NOT NULL, `t_qq_4` INTEGER NOT NULL, `t_qq_1` TEXT NOT NULL, PRIMARY KEY(`t_qq_2`))");
                _db.U("CREATE TABLE IF NOT EXISTS `HarbourAd` (`type` INTEGER, `e` INTEGER, `cids` TEXT, `upin` INTEGER, `creative` TEXT, `loadCids` TEXT, PRIMARY KEY(`type`))");
                _db.U("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash that Room checks on later opens against the
                // expected hash passed to RoomOpenHelper.
                _db.U("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eec87efa8e64e68810dc00d94d6bf547')");
            }

            @Override
            public void dropAllTables(q1.b_2 _db) {
                _db.U("DROP TABLE IF EXISTS `InstalledApps`");
                _db.U("DROP TABLE IF EXISTS `Hosts`");
                _db.U("DROP TABLE IF EXISTS `Log`");
                _db.U("DROP TABLE IF EXISTS `LogHost`");
                _db.U("DROP TABLE IF EXISTS `HarbourAd`");
                // Callbacks are told after the tables are dropped, so they see an empty schema
                // during destructive migration.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(q1.b_2 _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(q1.b_2 _db) {
                // mDatabase must be set before the invalidation tracker is initialised and before
                // user callbacks run, since both may use it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(q1.b_2 _db) {
                o1.c_2.a(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(q1.b_2 _db) {
                // The fourth argument is the primary-key position (1 for the key, 0 otherwise) and
                // the third is NOT NULL; these must agree with the CREATE statements.
                final HashMap<String, o1.g_2.a_2> _columnsInstalledApps = new HashMap<String, o1.g_2.a_2>(6);
                _columnsInstalledApps.put("id", new o1.g_2.a_2("id", "INTEGER", false, 1, null, 1));
                _columnsInstalledApps.put("t_qq_5", new o1.g_2.a_2("t_qq_5", "INTEGER", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_1", new o1.g_2.a_2("t_qq_1", "TEXT", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_2", new o1.g_2.a_2("t_qq_2", "TEXT", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_3", new o1.g_2.a_2("t_qq_3", "INTEGER", false, 0, null, 1));
                _columnsInstalledApps.put("t_qq_4", new o1.g_2.a_2("t_qq_4", "INTEGER", false, 0, null, 1));
                final HashSet<o1.g_2.b_2> _foreignKeysInstalledApps = new HashSet<o1.g_2.b_2>(0);
                final HashSet<o1.g_2.d_2> _indicesInstalledApps = new HashSet<o1.g_2.d_2>(0);
                final o1.g_2 _infoInstalledApps = new o1.g_2("InstalledApps", _columnsInstalledApps, _foreignKeysInstalledApps, _indicesInstalledApps);
                final o1.g_2 _existingInstalledApps = o1.g_2.a(_db, "InstalledApps");
                // Validation stops at the first table that differs, and the message shows both
                // expected and found layouts to diagnose the mismatch.
                if (! _infoInstalledApps.equals(_existingInstalledApps)) {
                    return new RoomOpenHelper.ValidationResult(false, "InstalledApps(com.miderex.mangovpn.datasource.db.entity.AppInfoEntity).\n"
                            + " Expected:\n" + _infoInstalledApps + "\n"
                            + " Found:\n" + _existingInstalledApps);
                }
                final HashMap<String, o1.g_2.a_2> _columnsHosts = new HashMap<String, o1.g_2.a_2>(5);
                _columnsHosts.put("id", new o1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsHosts.put("t_qq_4", new o1.g_2.a_2("t_qq_4", "INTEGER", true, 0, null, 1));
                _columnsHosts.put("t_qq_1", new o1.g_2.a_2("t_qq_1", "TEXT", true, 0, null, 1));
                _columnsHosts.put("t_qq_2", new o1.g_2.a_2("t_qq_2", "TEXT", true, 0, null, 1));
                _columnsHosts.put("t_qq_3", new o1.g_2.a_2("t_qq_3", "TEXT", true, 0, null, 1));
                final HashSet<o1.g_2.b_2> _foreignKeysHosts = new HashSet<o1.g_2.b_2>(0);
                final HashSet<o1.g_2.d_2> _indicesHosts = new HashSet<o1.g_2.d_2>(0);
                final o1.g_2 _infoHosts = new o1.g_2("Hosts", _columnsHosts, _foreignKeysHosts, _indicesHosts);
                final o1.g_2 _existingHosts = o1.g_2.a(_db, "Hosts");
                if (! _infoHosts.equals(_existingHosts)) {
                    return new RoomOpenHelper.ValidationResult(false, "Hosts(com.miderex.mangovpn.datasource.db.entity.HostEntity).\n"
                            + " Expected:\n" + _infoHosts + "\n"
                            + " Found:\n" + _existingHosts);
                }
                final HashMap<String, o1.g_2.a_2> _columnsLog = new HashMap<String, o1.g_2.a_2>(4);
                _columnsLog.put("id", new o1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsLog.put("t_qq_3", new o1.g_2.a_2("t_qq_3", "INTEGER", true, 0, null, 1));
                _columnsLog.put("t_qq_1", new o1.g_2.a_2("t_qq_1", "TEXT", true, 0, null, 1));
                _columnsLog.put("t_qq_2", new o1.g_2.a_2("t_qq_2", "TEXT", true, 0, null, 1));
                final HashSet<o1.g_2.b_2> _foreignKeysLog = new HashSet<o1.g_2.b_2>(0);
                final HashSet<o1.g_2.d_2> _indicesLog = new HashSet<o1.g_2.d_2>(0);
                final o1.g_2 _infoLog = new o1.g_2("Log", _columnsLog, _foreignKeysLog, _indicesLog);
                final o1.g_2 _existingLog = o1.g_2.a(_db, "Log");
                if (! _infoLog.equals(_existingLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "Log(com.miderex.mangovpn.datasource.db.entity.LogEntity).\n"
                            + " Expected:\n" + _infoLog + "\n"
                            + " Found:\n" + _existingLog);
                }
                final HashMap<String, o1.g_2.a_2> _columnsLogHost = new HashMap<String, o1.g_2.a_2>(4);
                _columnsLogHost.put("t_qq_2", new o1.g_2.a_2("t_qq_2", "INTEGER", true, 1, null, 1));
                _columnsLogHost.put("t_qq_3", new o1.g_2.a_2("t_qq_3", "INTEGER", true, 0, null, 1));
                _columnsLogHost.put("t_qq_4", new o1.g_2.a_2("t_qq_4", "INTEGER", true, 0, null, 1));
                _columnsLogHost.put("t_qq_1", new o1.g_2.a_2("t_qq_1", "TEXT", true, 0, null, 1));
                final HashSet<o1.g_2.b_2> _foreignKeysLogHost = new HashSet<o1.g_2.b_2>(0);
                final HashSet<o1.g_2.d_2> _indicesLogHost = new HashSet<o1.g_2.d_2>(0);
                final o1.g_2 _infoLogHost = new o1.g_2("LogHost", _columnsLogHost, _foreignKeysLogHost, _indicesLogHost);
                final o1.g_2 _existingLogHost = o1.g_2.a(_db, "LogHost");
                if (! _infoLogHost.equals(_existingLogHost)) {
                    return new RoomOpenHelper.ValidationResult(false, "LogHost(com.miderex.mangovpn.datasource.db.entity.LogHostEntity).\n"
                            + " Expected:\n" + _infoLogHost + "\n"
                            + " Found:\n" + _existingLogHost);
                }
                final HashMap<String, o1.g_2.a_2> _columnsHarbourAd = new HashMap<String, o1.g_2.a_2>(6);
                _columnsHarbourAd.put("type", new o1.g_2.a_2("type", "INTEGER", false, 1, null, 1));
                _columnsHarbourAd.put("e", new o1.g_2.a_2("e", "INTEGER", false, 0, null, 1));
                _columnsHarbourAd.put("cids", new o1.g_2.a_2("cids", "TEXT", false, 0, null, 1));
                _columnsHarbourAd.put("upin", new o1.g_2.a_2("upin", "INTEGER", false, 0, null, 1));
                _columnsHarbourAd.put("creative", new o1.g_2.a_2("creative", "TEXT", false, 0, null, 1));
                _columnsHarbourAd.put("loadCids", new o1.g_2.a_2("loadCids", "TEXT", false, 0, null, 1));
                final HashSet<o1.g_2.b_2> _foreignKeysHarbourAd = new HashSet<o1.g_2.b_2>(0);
                final HashSet<o1.g_2.d_2> _indicesHarbourAd = new HashSet<o1.g_2.d_2>(0);
                final o1.g_2 _infoHarbourAd = new o1.g_2("HarbourAd", _columnsHarbourAd, _foreignKeysHarbourAd, _indicesHarbourAd);
                final o1.g_2 _existingHarbourAd = o1.g_2.a(_db, "HarbourAd");
                if (! _infoHarbourAd.equals(_existingHarbourAd)) {
                    return new RoomOpenHelper.ValidationResult(false, "HarbourAd(com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity).\n"
                            + " Expected:\n" + _infoHarbourAd + "\n"
                            + " Found:\n" + _existingHarbourAd);
                }
                // Reached only when all five tables match the expected layout.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(q1.b_2 _db) {
            }
        }, "eec87efa8e64e68810dc00d94d6bf547", "65da5acecf78f0669c6a556fa80bf8d4");
        final q1.c_2.b_2 _sqliteConfig = q1.c_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(_openCallback)
                .a();
        final q1.c_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Table names listed here are the only ones whose changes notify observers; a new table
        // must be added here too.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "InstalledApps","Hosts","Log","LogHost","HarbourAd");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because deleting every row and vacuuming can block for a long
        // time.
        super.assertNotMainThread();
        final q1.b_2 _db = super.getOpenHelper().I0();
        try {
            // All deletes share one transaction, so they all take effect or none do.
            super.beginTransaction();
            _db.U("DELETE FROM `InstalledApps`");
            _db.U("DELETE FROM `Hosts`");
            _db.U("DELETE FROM `Log`");
            _db.U("DELETE FROM `LogHost`");
            _db.U("DELETE FROM `HarbourAd`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run after endTransaction because VACUUM cannot run inside
            // a transaction; it is skipped while one is still open on this connection.
            _db.L0("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.p0()) {
                _db.U("VACUUM");
            }
        }
    }

    /**
     * Lazily created with double-checked locking; the field is volatile so that a fully built DAO
     * is visible to other threads without taking the lock.
     */
    @Override
    public AppInfoDao getHarbourAdDao() {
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
     * Same lazy pattern. The getter names do not match the DAO types they return, so pick callers
     * by return type.
     */
    @Override
    public HarbourAdDao getCreativeDao() {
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

    /**
     * Same lazy pattern; this getter returns the LogDao.
     */
    @Override
    public LogDao getAppInfoDao() {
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
