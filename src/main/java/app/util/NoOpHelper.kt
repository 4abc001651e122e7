/*
 * Supplies one function that does nothing when called.
 */
package app.util

object NoOpHelper {
    /**
     * Exposes it to Java as a static method.
     */
    @JvmStatic
    fun doNothing() {}
}
