package app.util

/** The log rows' sign digest is AndroidNetHelper's hex digest under the name its callers import. */
typealias SignUtil = helper.AndroidNetHelper
