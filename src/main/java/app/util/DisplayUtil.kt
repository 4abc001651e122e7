/*
 * DisplayUtil refers to common.ObjectFormatter itself, adding no members or behaviour.
 */
package app.util

typealias DisplayUtil = common.ObjectFormatter
