/*
 * Type alias giving helper.AndroidNetHelper a name in the util package.
 */
package util

typealias AndroidNetHelper = helper.AndroidNetHelper
