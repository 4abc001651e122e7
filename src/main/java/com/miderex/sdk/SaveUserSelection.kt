/*
 * Saves the chosen proxy and city entry as JSON strings under two keys in DeviceStore preferences.
 * The store is created first if it does not exist yet. The triple's third element is not saved.
 */
package com.miderex.sdk

import carrier.config.DeviceStore
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import app.location2.SettingsStore

suspend fun saveUserSelection(selection: Triple<Proxy, CityWithOneServerVo, ServersList.Server>) {
	val proxy = selection.first
	// Lazily creates the shared store before writing to it
	if (DeviceStore.instance == null) {
		synchronized(DeviceStore::class.java) {
			// This is checked again inside the lock, so only one thread creates the store.
			if (DeviceStore.instance == null) {
				DeviceStore.instance = DeviceStore()
			}
		}
	}
	DeviceStore.instance!!.preferences().edit()
		.putString("UserSelectProxy", SettingsStore.json().toJson(proxy)).apply()
	val server = selection.second
	if (DeviceStore.instance == null) {
		synchronized(DeviceStore::class.java) {
			if (DeviceStore.instance == null) {
				DeviceStore.instance = DeviceStore()
			}
		}
	}
	// commit writes synchronously, unlike apply above, and its boolean result is ignored.
	DeviceStore.instance!!.preferences().edit()
		.putString("UserSelectServer2", SettingsStore.json().toJson(server)).commit()
}
