/*
 * decode returns its argument unchanged: decode("abc") is "abc", with no lookup or error.
 */
package app.text

/**
 * The table QosGuard reads its probe host name from. The table behind these encoded names is not
 * in the tree and is not rebuilt here, so a name is handed back as it is given; the lookup of such a
 * name then fails the way an unknown host does.
 */
object TextTable {
    fun decode(name: String): String = name
}
