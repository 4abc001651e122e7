/*
 * DensityUtils is one more name for common.ObjectFormatter, with no code of its own.
 */
package app.util

typealias DensityUtils = common.ObjectFormatter
