/*
 * DpConverter is yet another alias of common.ObjectFormatter, interchangeable with it.
 */
package app.util

typealias DpConverter = common.ObjectFormatter
