/*
 * Makes locale.LocaleHelper available in the language package as LanguageManager.
 */
package language

typealias LanguageManager = locale.LocaleHelper
