/*
 * Type alias giving common.ObjectFormatter a name in the util package.
 */
package util

typealias ObjectFormatter = common.ObjectFormatter
