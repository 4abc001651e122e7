/*
 * Type alias: DataConverter is common.ObjectFormatter under another name.
 */
package util

typealias DataConverter = common.ObjectFormatter
