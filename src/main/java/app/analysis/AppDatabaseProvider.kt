/*
 * Supplies AppDatabase as a no-argument function, and throws NullPointerException while appContext
 * is still null.
 */
package app.analysis

import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.AppDatabase

object AppDatabaseProvider : () -> AppDatabase {

	override fun invoke(): AppDatabase {
		return AppDatabase.getDatabase(AppApplication.appContext!!)
	}
}
