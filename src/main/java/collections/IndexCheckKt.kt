/*
 * Throws IndexOutOfBoundsException when toIndex exceeds size, while a toIndex equal to size
 * passes.
 */
package collections

fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}
