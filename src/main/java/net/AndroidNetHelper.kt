/*
 * Type alias giving helper.AndroidNetHelper a name in the net package.
 */
package net

typealias AndroidNetHelper = helper.AndroidNetHelper
