/*
 * Lets app.drawable code use common.ObjectFormatter under the name DrawableUtils.
 */
package app.drawable

typealias DrawableUtils = common.ObjectFormatter
