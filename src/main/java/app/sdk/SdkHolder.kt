/*
 * Makes locale.LocaleHelper reachable in app.sdk under the name SdkHolder.
 */
package app.sdk

typealias SdkHolder = locale.LocaleHelper
