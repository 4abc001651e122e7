/*
 * Wraps a possibly null list of AppInfo in an immutable holder.
 */
package com.miderex.mangovpn.home.ui.activity

import com.miderex.mangovpn.home.model.AppInfo

class AppListHolder(val list: List<AppInfo>?)
