/*
 * Stores, updates and reads rows of the InstalledApps table for AppInfoEntity objects through
 * Room. Each write method checks for a suspending transaction, opens a transaction, runs one
 * adapter or statement and marks it successful, so endTransaction commits only when nothing threw.
 * The two adapters and the shared increment statement are built once in the constructor and reused
 * across calls. The IN-list update compiles a new statement on every call because its placeholder
 * count follows the list size. Both read methods map the same six columns back into AppInfoEntity,
 * turning the integer in t_qq_3 into a nullable Boolean.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.miderex.mangovpn.datasource.db.entity.AppInfoEntity;

import java.util.ArrayList;
import java.util.List;

public final class AppInfoDaoImpl implements AppInfoDao {
  /**
   * Database that every statement, adapter and transaction in this class goes through; the
   * constructor receives it and it never changes.
   */
  public final RoomDatabase __db;

  /**
   * Writes all six columns with INSERT OR REPLACE, so an entity whose key matches an existing row
   * replaces that row instead of failing.
   */
  public final EntityInsertionAdapter<AppInfoEntity> __insertionAdapterOfAppInfoEntity;

  /**
   * Deletes by id only; the other fields of the passed entity play no part in which row goes.
   */
  public final EntityDeletionOrUpdateAdapter<AppInfoEntity> __deletionAdapterOfAppInfoEntity;

  /**
   * Reused by incrementUsedTime: acquire hands out the compiled statement, and release must follow
   * so the next call can get it again.
   */
  public final SharedSQLiteStatement __preparedStmtOfIncrementUsedTime;

  public AppInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppInfoEntity = new EntityInsertionAdapter<AppInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind positions: id 1, icon 2 in t_qq_5, name 3 in t_qq_1,
        // package name 4 in t_qq_2, the not-using-proxy flag 5 in t_qq_3 and used time 6 in
        // t_qq_4.
        return "INSERT OR REPLACE INTO `InstalledApps` (`id`,`t_qq_5`,`t_qq_1`,`t_qq_2`,`t_qq_3`,`t_qq_4`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppInfoEntity value) {
        // Each nullable field binds SQL NULL when absent, so a missing value is stored as NULL and
        // never as 0 or an empty string.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
        if (value.getIcon() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, value.getIcon());
        }
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
        if (value.getPackageName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getPackageName());
        }
        final Integer _tmp;
        // The Boolean flag is stored as an integer: true becomes 1, false becomes 0 and null stays
        // NULL, and getNotUsingProxyApps leaves out NULL rows because NULL = 1 is not true.
        if (value.getNotUsingProxy() == null) {
          _tmp = null;
        } else {
          _tmp = value.getNotUsingProxy() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        if (value.getUsedTime() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, value.getUsedTime());
        }
      }
    };
    this.__deletionAdapterOfAppInfoEntity = new EntityDeletionOrUpdateAdapter<AppInfoEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `InstalledApps` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppInfoEntity value) {
        // A null id binds NULL, and id = NULL matches no row in SQL, so deleting such an entity
        // removes nothing.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
      }
    };
    // Prepared statement that is created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from InstalledApps where t_qq_2 = ?";
        return _query;
      }
    };
    // Adds one to t_qq_4, the used-time column, inside SQL so no read is needed first; a row
    // holding 4 becomes 5, while NULL stays NULL because NULL + 1 is NULL.
    this.__preparedStmtOfIncrementUsedTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE InstalledApps SET t_qq_4 = t_qq_4+1 WHERE id = ?";
        return _query;
      }
    };
    // Prepared statement that is created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE InstalledApps SET t_qq_3 = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<AppInfoEntity> apps) {
    // The whole list is written in one transaction, so if any row fails, endTransaction rolls back
    // and none of the list is kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppInfoEntity.insert(apps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final AppInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppInfoEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void incrementUsedTime(final int id) {
    __db.assertNotSuspendingTransaction();
    // The id is bound before the transaction opens. The statement is released in finally after
    // endTransaction, so it goes back for reuse even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementUsedTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncrementUsedTime.release(_stmt);
    }
  }

  @Override
  public void updateNotUsingProxy(final boolean checked, final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built per call because the number of placeholders equals ids.size(); for checked
    // = true and ids [3, 7] it reads UPDATE InstalledApps SET t_qq_3 = ? WHERE id in (?,?) and
    // binds 1, 3 and 7 in that order.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE InstalledApps SET t_qq_3 = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled here rather than taken from a shared statement, since the text changes with the
    // list length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, checked ? 1 : 0);
    // Slot 1 holds the flag, so the ids start at slot 2 and each one takes the next index; a null
    // id binds NULL and matches no row.
    _argIndex = 2;
    for (Integer _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppInfoEntity> getNotUsingProxyApps() {
    // Only rows whose flag column equals 1 come back; rows holding 0 or NULL are left out.
    final String _sql = "select * from InstalledApps where t_qq_3 = 1 ";
    // Pooled query object with zero argument slots; release in the inner finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only after every row has been mapped, and the outer
    // finally ends the transaction on every path.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Columns are looked up by name, and a missing column throws at once rather than giving
        // wrong values.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_5");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_1");
        final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_2");
        final int _cursorIndexOfNotUsingProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_3");
        final int _cursorIndexOfUsedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_4");
        // getCount sizes the list up front; the loop starts before the first row and visits each
        // row once.
        final List<AppInfoEntity> _result = new ArrayList<AppInfoEntity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final AppInfoEntity _item;
          final Integer _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getInt(_cursorIndexOfId);
          }
          final Integer _tmpIcon;
          if (_cursor.isNull(_cursorIndexOfIcon)) {
            _tmpIcon = null;
          } else {
            _tmpIcon = _cursor.getInt(_cursorIndexOfIcon);
          }
          final String _tmpName;
          // Name and package name come straight from getString, with no isNull check before the
          // read.
          _tmpName = _cursor.getString(_cursorIndexOfName);
          final String _tmpPackageName;
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
          final Boolean _tmpNotUsingProxy;
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfNotUsingProxy)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfNotUsingProxy);
          }
          // Any nonzero stored value maps to true, 0 maps to false and NULL maps to null; for
          // example, 1 gives true.
          _tmpNotUsingProxy = _tmp == null ? null : _tmp != 0;
          final Integer _tmpUsedTime;
          if (_cursor.isNull(_cursorIndexOfUsedTime)) {
            _tmpUsedTime = null;
          } else {
            _tmpUsedTime = _cursor.getInt(_cursorIndexOfUsedTime);
          }
          // The constructor takes its arguments in this order: id, icon, name, package name, flag,
          // used time.
          _item = new AppInfoEntity(_tmpId,_tmpIcon,_tmpName,_tmpPackageName,_tmpNotUsingProxy,_tmpUsedTime);
          _result.add(_item);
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
  public List<AppInfoEntity> getAll() {
    // Same mapping as getNotUsingProxyApps but with no WHERE clause, so every row of InstalledApps
    // is returned; an empty table gives an empty list.
    final String _sql = "SELECT * FROM InstalledApps";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_5");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_1");
        final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_2");
        final int _cursorIndexOfNotUsingProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_3");
        final int _cursorIndexOfUsedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "t_qq_4");
        final List<AppInfoEntity> _result = new ArrayList<AppInfoEntity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final AppInfoEntity _item;
          final Integer _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getInt(_cursorIndexOfId);
          }
          final Integer _tmpIcon;
          if (_cursor.isNull(_cursorIndexOfIcon)) {
            _tmpIcon = null;
          } else {
            _tmpIcon = _cursor.getInt(_cursorIndexOfIcon);
          }
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          final String _tmpPackageName;
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
          final Boolean _tmpNotUsingProxy;
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfNotUsingProxy)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfNotUsingProxy);
          }
          _tmpNotUsingProxy = _tmp == null ? null : _tmp != 0;
          final Integer _tmpUsedTime;
          if (_cursor.isNull(_cursorIndexOfUsedTime)) {
            _tmpUsedTime = null;
          } else {
            _tmpUsedTime = _cursor.getInt(_cursorIndexOfUsedTime);
          }
          _item = new AppInfoEntity(_tmpId,_tmpIcon,_tmpName,_tmpPackageName,_tmpNotUsingProxy,_tmpUsedTime);
          _result.add(_item);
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
}
