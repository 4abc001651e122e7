/*
 * Lets app.language code use locale.LocaleHelper under the name LanguageManager.
 */
package app.language

typealias LanguageManager = locale.LocaleHelper
