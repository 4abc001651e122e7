/*
 * Persists HarbourAdEntity records in the HarbourAd table; the update and the single-row reads and
 * deletes all select rows by the integer type column. Three collection fields, cids, creative and
 * loadCids, are turned into JSON text by the shared converter fields when bound and turned back
 * when read. Inserts replace any row with the same key, updates rewrite all columns of the row
 * whose type matches, and deleteByType and getByType act on one type value. Writes run inside
 * transactions, while getByType reads without one and returns null when no row matches.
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

import app.data.converters.AdCreativeListConverter;
import app.data.converters.IntArrayListConverter;
import app.data.converters.IntQueueConverter;

import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class HarbourAdDaoImpl implements HarbourAdDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<HarbourAdEntity> __insertionAdapterOfHarbourAdEntity;

  /**
   * Runs the UPDATE below through handle; update does not use the changed-row count handle
   * returns, so a type with no row passes without notice.
   */
  public final EntityDeletionOrUpdateAdapter<HarbourAdEntity> __updateAdapterOfHarbourAdEntity;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByType;

  /**
   * The converter instances live as long as this object and are shared by both adapters and
   * getByType, so reads and writes use the same converters.
   */
  public final IntQueueConverter cidsConverter = new IntQueueConverter();

  public final AdCreativeListConverter creativeConverter = new AdCreativeListConverter();

  public final IntArrayListConverter loadCidsConverter = new IntArrayListConverter();

  public HarbourAdDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHarbourAdEntity = new EntityInsertionAdapter<HarbourAdEntity>(__db) {
      @Override
      public String createQuery() {
        // Bind positions follow this list: type 1, e 2, cids 3 as JSON, upin 4, creative 5 as
        // JSON, loadCids 6 as JSON.
        return "INSERT OR REPLACE INTO `HarbourAd` (`type`,`e`,`cids`,`upin`,`creative`,`loadCids`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, HarbourAdEntity value) {
        if (value.getType() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getType());
        }
        if (value.getE() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, value.getE());
        }
        final String _tmp;
        // The converter runs before the null check, so whenever it returns null for its input,
        // NULL is stored in the column.
        _tmp = cidsConverter.toJson(value.getCids());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (value.getUpin() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getUpin());
        }
        final String _tmp_1;
        _tmp_1 = creativeConverter.toJson(value.getCreative());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = loadCidsConverter.toJson(value.getLoadCids());
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_2);
        }
      }
    };
    this.__updateAdapterOfHarbourAdEntity = new EntityDeletionOrUpdateAdapter<HarbourAdEntity>(__db) {
      @Override
      public String createQuery() {
        // type appears both in SET and in WHERE: slot 1 writes it and slot 7 selects the row, both
        // from getType, so this update never changes the key itself.
        return "UPDATE OR ABORT `HarbourAd` SET `type` = ?,`e` = ?,`cids` = ?,`upin` = ?,`creative` = ?,`loadCids` = ? WHERE `type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, HarbourAdEntity value) {
        if (value.getType() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getType());
        }
        if (value.getE() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, value.getE());
        }
        final String _tmp;
        _tmp = cidsConverter.toJson(value.getCids());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (value.getUpin() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getUpin());
        }
        final String _tmp_1;
        _tmp_1 = creativeConverter.toJson(value.getCreative());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = loadCidsConverter.toJson(value.getLoadCids());
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_2);
        }
        // The same getType value at slot 7 picks the row; a null type binds NULL, which matches no
        // row.
        if (value.getType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, value.getType());
        }
      }
    };
    // Reused by deleteByType through acquire and release.
    this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from HarbourAd where type = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HarbourAdEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHarbourAdEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByType(final int type) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction begins and released in finally after it ends, so the statement
    // is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByType.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByType.release(_stmt);
    }
  }

  @Override
  public HarbourAdEntity getByType(final int type) {
    // Reads without a transaction, unlike the writes in this class.
    final String _sql = "select * from HarbourAd where type = ?";
    // Acquired with one argument slot, which the type value fills.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Column e fills the second constructor argument, the same value getE supplies on insert.
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "e");
      final int _cursorIndexOfCids = CursorUtil.getColumnIndexOrThrow(_cursor, "cids");
      final int _cursorIndexOfUpin = CursorUtil.getColumnIndexOrThrow(_cursor, "upin");
      final int _cursorIndexOfCreative = CursorUtil.getColumnIndexOrThrow(_cursor, "creative");
      final int _cursorIndexOfLoadCids = CursorUtil.getColumnIndexOrThrow(_cursor, "loadCids");
      final HarbourAdEntity _result;
      // Only the first row is read; when the query returns none, the method returns null instead
      // of throwing.
      if (_cursor.moveToFirst()) {
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final Integer _tmpSort;
        if (_cursor.isNull(_cursorIndexOfSort)) {
          _tmpSort = null;
        } else {
          _tmpSort = _cursor.getInt(_cursorIndexOfSort);
        }
        final ConcurrentLinkedQueue<Integer> _tmpCids;
        final String _tmp;
        // JSON text is read with getString, and its result goes to the converter with no null
        // check in between.
        _tmp = _cursor.getString(_cursorIndexOfCids);
        _tmpCids = cidsConverter.fromJson(_tmp);
        final Long _tmpUpin;
        if (_cursor.isNull(_cursorIndexOfUpin)) {
          _tmpUpin = null;
        } else {
          // upin is read with getLong, so values beyond the int range come back whole, while type
          // and e are read with getInt.
          _tmpUpin = _cursor.getLong(_cursorIndexOfUpin);
        }
        final List<HarbourAdEntity.AdCreative> _tmpCreative;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfCreative);
        _tmpCreative = creativeConverter.fromJson(_tmp_1);
        final ArrayList<Integer> _tmpLoadCids;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfLoadCids);
        _tmpLoadCids = loadCidsConverter.fromJson(_tmp_2);
        _result = new HarbourAdEntity(_tmpType,_tmpSort,_tmpCids,_tmpUpin,_tmpCreative,_tmpLoadCids);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool on every path, including the null
      // result.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final HarbourAdEntity ad) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfHarbourAdEntity.handle(ad);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
