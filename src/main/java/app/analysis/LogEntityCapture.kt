/*
 * Wraps one LogEntity in a read-only property and has no behaviour.
 */
package app.analysis

import com.miderex.mangovpn.datasource.db.entity.LogEntity

class LogEntityCapture(
    val entity: LogEntity
)
