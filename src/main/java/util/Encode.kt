package util

/** A short hex name for the number, e.g. for cache file names. */
fun Int.encode(): String = AndroidNetHelper.encode(toString())
