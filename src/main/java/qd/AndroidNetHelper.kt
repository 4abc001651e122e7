/*
 * Type alias giving helper.AndroidNetHelper a name in the qd package.
 */
package qd

typealias AndroidNetHelper = helper.AndroidNetHelper
