/*
 * Re-exports helper.AndroidNetHelper into app.net under the same simple name.
 */
package app.net

typealias AndroidNetHelper = helper.AndroidNetHelper
