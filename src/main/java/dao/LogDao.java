/*
 * Declares the Log table operations as abstract methods, with the caller-facing names as final
 * forwarders that subclasses cannot change.
 */
package dao;

import com.miderex.mangovpn.datasource.db.entity.LogEntity;

import java.util.List;

/**
 * The Log table (LogDaoImpl). The final methods are the names callers use.
 */
public abstract class LogDao {
  public abstract void delete(LogEntity entity);

  public abstract void insert(LogEntity entity);

  public abstract void setBlock(String block);

  public abstract int countAllApps();

  public abstract int countOlderThan(long time);

  public abstract List<LogEntity> getLatest(int limit);

  public final List<LogEntity> getLogs(int limit) {
    return getLatest(limit);
  }

  /**
   * Forwards the same time to countOlderThan, so the result is whatever that count returns.
   */
  public final int countSince(long time) {
    return countOlderThan(time);
  }

  /**
   * Returns countAllApps unchanged.
   */
  public final int getMode() {
    return countAllApps();
  }

  public final void insertJson(String block) {
    setBlock(block);
  }
}
