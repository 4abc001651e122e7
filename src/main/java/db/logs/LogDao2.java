/*
 * Implements the log DAO over a Room database: the Log table gets rows inserted (replacing on
 * conflict), read back up to a limit, and deleted by id. Each public method first asserts it is
 * not inside a suspending transaction and then opens a transaction. It does its work through a
 * prepared adapter or a raw query and marks the transaction successful. It ends the transaction in
 * finally, so an exception leaves it unmarked and rolled back. Both adapters are built once in the
 * constructor and share the database passed in.
 */
package db.logs;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.miderex.sdk.db.entity.LogEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public final class LogDao2 extends LogDao {
    public final RoomDatabase database;
    /**
     * Binds a LogEntity to the four placeholders in column order t_qq_1, t_qq_2, id, t_qq_3.
     */
    public final EntityInsertionAdapter insertAdapter;
    public final EntityDeletionOrUpdateAdapter deleteAdapter;

    public LogDao2(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object o) {
                LogEntity value = (LogEntity) o;
                // A null type or block is bound as SQL NULL explicitly instead of being passed to
                // bindString.
                if (value.getType() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getType());
                }

                if (value.getBlock() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getBlock());
                }

                statement.bindLong(3, value.getId());
                statement.bindLong(4, value.getTime());
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL in place of an id of 0, so id 0 becomes NULL while id 7
                // stays 7, and OR REPLACE overwrites a row that clashes on a key.
                return "INSERT OR REPLACE INTO `Log`(`t_qq_1`,`t_qq_2`,`id`,`t_qq_3`) VALUES (?,?,nullif(?, 0),?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object o) {
                // Only the id is bound, so any entity with a matching id deletes the row whatever
                // its other fields hold.
                statement.bindLong(1, ((LogEntity) o).getId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `Log` WHERE `id` = ?";
            }
        };
    }

    @Override
    public List<LogEntity> getLogs(int limit) {
        // SQLite treats a negative LIMIT as no upper bound, so passing -1 returns every row.
        RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("SELECT * FROM log LIMIT ?", 1);
        sql.bindLong(1, limit);

        database.assertNotSuspendingTransaction();

        database.beginTransaction();
        List<LogEntity> newList;

        try {
            Cursor cursor = DBUtil.query(database, sql, false);

            try {
                // Each lookup throws if the column is absent, so a schema mismatch fails before
                // any row is read.
                int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "t_qq_1");
                int blockIndex = CursorUtil.getColumnIndexOrThrow(cursor, "t_qq_2");
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "t_qq_3");
                newList = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext()) {
                    String type = cursor.getString(typeIndex);
                    String block = cursor.getString(blockIndex);
                    LogEntity item = new LogEntity(type, block);
                    // The id is read as an int although the insert binds it as a long.
                    item.setId(cursor.getInt(idIndex));
                    item.setTime(cursor.getLong(timeIndex));
                    newList.add(item);
                }

                // Success is marked only after every row is read, and the inner finally closes the
                // cursor and releases the query before the transaction ends.
                database.setTransactionSuccessful();
            } finally {
                cursor.close();
                // Release returns the query object to Room's pool, so sql must not be used after
                // this.
                sql.release();
            }
        } finally {
            database.endTransaction();
        }

        return newList;
    }

    @Override
    public void deleteLog(LogEntity log) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();

        try {
            // Binds the entity's id and runs the delete; an id with no row deletes nothing.
            deleteAdapter.handle(log);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertLog(LogEntity entity) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();

        try {
            insertAdapter.insert(entity);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
