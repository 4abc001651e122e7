/*
 * Lets app.device code use common.ObjectFormatter under the name ScreenUtils.
 */
package app.device

typealias ScreenUtils = common.ObjectFormatter
