/*
 * Alias: ProxyFilterViewModel and app.apps.AppsViewModel are the same class.
 */
package app.viewmodel

typealias ProxyFilterViewModel = app.apps.AppsViewModel
