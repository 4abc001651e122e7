/*
 * Lets app.util code write ObjectFormatter for common.ObjectFormatter without an import.
 */
package app.util

typealias ObjectFormatter = common.ObjectFormatter
