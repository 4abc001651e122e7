/*
 * Lets the filter package use AppsViewModel under the name ProxyFilterViewModel.
 */
package app.filter

typealias ProxyFilterViewModel = app.apps.AppsViewModel
