/*
 * Writes and reads rows of the Log table for LogEntity objects, several operations being limited
 * to rows whose t_qq_1 column is the text allApps. Inserts and deletes go through adapters built
 * once in the constructor, setBlock reuses a shared UPDATE statement, and each count or list query
 * runs inside its own transaction. The id and time columns map to primitive entity fields and are
 * bound without null checks, while the type and block strings may be NULL.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.miderex.mangovpn.datasource.db.entity.LogEntity;

import java.util.ArrayList;
import java.util.List;

public final class LogDaoImpl extends LogDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<LogEntity> __insertionAdapterOfLogEntity;

  public final EntityDeletionOrUpdateAdapter<LogEntity> __deletionAdapterOfLogEntity;

  public final SharedSQLiteStatement __preparedStmtOfUpdateBlock;

  public LogDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogEntity = new EntityInsertionAdapter<LogEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an id left at 0 reaches the table as NULL
        // rather than as key 0; any other id is written as given and replaces a row with that key.
        return "INSERT OR REPLACE INTO `Log` (`id`,`t_qq_3`,`t_qq_1`,`t_qq_2`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LogEntity value) {
        // Bind order follows the column list: id 1, time 2 in t_qq_3, type 3 in t_qq_1, block 4 in
        // t_qq_2.
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getTime());
        if (value.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getType());
        }
        if (value.getBlock() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getBlock());
        }
      }
    };
    this.__deletionAdapterOfLogEntity = new EntityDeletionOrUpdateAdapter<LogEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Log` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LogEntity value) {
        // Deletes by id alone; the other fields of the entity do not affect which row goes.
        statement.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateBlock = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes t_qq_2 on every row whose t_qq_1 is allApps in one statement, not on a single
        // row. SQLite reads the double-quoted allApps as a string literal as long as no column has
        // that name.
        final String _query = "UPDATE log SET t_qq_2 =? WHERE t_qq_1 =\"allApps\"";
        return _query;
      }
    };
  }

  @Override
  public void delete(final LogEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLogEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final LogEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setBlock(final String block) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlock.acquire();
    int _argIndex = 1;
    // A null block writes NULL into every matched row.
    if (block == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, block);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBlock.release(_stmt);
    }
  }

  @Override
  public int countAllApps() {
    // count(*) yields one row even for an empty table, so the 0 fallback below only applies when
    // the cursor has no row at all.
    final String _sql = "SELECT count(*) FROM log WHERE t_qq_1 =\"allApps\"";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        int _result;
        if (_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countOlderThan(final long time) {
    // Counts allApps rows whose t_qq_3 is at or before time minus 7*24*60*60*1000 = 604,800,000,
    // seven days in milliseconds; for time = 1,000,000,000 the cutoff is 395,200,000, and a row
    // stamped exactly at the cutoff still counts.
    final String _sql = "SELECT count(*) FROM log WHERE t_qq_1 =\"allApps\" AND t_qq_3 <= (? - 7*24*60*60*1000)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        int _result;
        if (_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LogEntity> getLatest(final int limit) {
    // Returns at most limit rows, in whatever order SQLite scans them, since the query has no
    // ORDER BY; in SQLite a negative limit means no limit.
    final String _sql = "SELECT * FROM log LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_3");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_1");
        final int _cursorIndexOfBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_2");
        final List<LogEntity> _result = new ArrayList<LogEntity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final LogEntity _item;
          final String _tmpType;
          _tmpType = _cursor.getString(_cursorIndexOfType);
          final String _tmpBlock;
          _tmpBlock = _cursor.getString(_cursorIndexOfBlock);
          // The constructor takes only type and block, so id and time are set afterwards through
          // setters.
          _item = new LogEntity(_tmpType,_tmpBlock);
          final int _tmpId;
          // Read with plain getInt and getLong and no isNull check, because the entity holds these
          // as primitives.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          _item.setId(_tmpId);
          final long _tmpTime;
          _tmpTime = _cursor.getLong(_cursorIndexOfTime);
          _item.setTime(_tmpTime);
          _result.add(_item);
        }
        // Marked successful only after every row is mapped; the cursor and query are released
        // before endTransaction runs.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
