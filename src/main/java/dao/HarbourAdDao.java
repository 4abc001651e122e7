/*
 * Declares the HarbourAd operations; the ad type selects the row to read or delete.
 */
package dao;

import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity;

/**
 * The HarbourAd table, one row per ad type (HarbourAdDaoImpl).
 */
public interface HarbourAdDao {
  void insert(HarbourAdEntity entity);

  void deleteByType(int type);

  HarbourAdEntity getByType(int type);

  void update(HarbourAdEntity ad);
}
