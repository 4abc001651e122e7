/*
 * Type alias: DisplayUtils is common.ObjectFormatter under another name.
 */
package util

typealias DisplayUtils = common.ObjectFormatter
