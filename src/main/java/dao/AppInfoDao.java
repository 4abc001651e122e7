/*
 * Declares the operations on the InstalledApps table. The default methods only forward to the
 * abstract ones, so an implementation supplies each operation once and both names always behave
 * the same. Overriding an abstract method changes its alias as well.
 */
package dao;

import com.miderex.mangovpn.datasource.db.entity.AppInfoEntity;

import java.util.List;

/**
 * The InstalledApps table (AppInfoDaoImpl). The default methods are the names callers use.
 */
public interface AppInfoDao {
  void insertAll(List<AppInfoEntity> apps);

  void delete(AppInfoEntity entity);

  void insert(AppInfoEntity entity);

  void incrementUsedTime(int id);

  void updateNotUsingProxy(boolean checked, List<Integer> ids);

  List<AppInfoEntity> getNotUsingProxyApps();

  List<AppInfoEntity> getAll();

  default List<AppInfoEntity> loadAll() {
    return getAll();
  }

  default List<AppInfoEntity> getAllAppInfo() {
    return getAll();
  }

  default void increment(int id) {
    incrementUsedTime(id);
  }

  default void setNotUsingProxy(boolean checked, List<Integer> ids) {
    updateNotUsingProxy(checked, ids);
  }
}
