/*
 * Declares the SDK log table operations; insert and delete are final forwarders to insertLog and
 * deleteLog, which implementations supply.
 */
package db.logs;

import com.miderex.sdk.db.entity.LogEntity;

import java.util.List;

/**
 * The SDK's Log table (LogDao2). insert / delete are the names callers use.
 */
public abstract class LogDao {
  public abstract List<LogEntity> getLogs(int limit);

  public abstract void deleteLog(LogEntity log);

  public abstract void insertLog(LogEntity entity);

  public final void insert(LogEntity entity) {
    insertLog(entity);
  }

  public final void delete(LogEntity log) {
    deleteLog(log);
  }
}
