/*
 * Lets app.common code name common.ObjectFormatter without importing it.
 */
package app.common

typealias ObjectFormatter = common.ObjectFormatter
