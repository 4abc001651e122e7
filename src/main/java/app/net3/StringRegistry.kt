/*
 * Process-wide mutable string set with a capacity hint of 20, exposed as a static Java field.
 */
package app.net3

/**
 * 全局共享的字符串集合
 */
object StringRegistry {
    @JvmField
    val values = HashSet<String>(20)
}
