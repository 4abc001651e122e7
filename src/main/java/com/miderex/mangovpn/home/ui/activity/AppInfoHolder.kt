/*
 * Wraps one possibly null AppInfo in an immutable holder.
 */
package com.miderex.mangovpn.home.ui.activity

import com.miderex.mangovpn.home.model.AppInfo

class AppInfoHolder(val info: AppInfo?)
