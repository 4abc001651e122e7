/*
 * Type alias giving common.ObjectFormatter a name in the q9 package.
 */
package q9

typealias ObjectFormatter = common.ObjectFormatter
