/*
 * Re-exports common.ObjectFormatter into app.format under the same simple name.
 */
package app.format

typealias ObjectFormatter = common.ObjectFormatter
