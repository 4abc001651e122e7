/*
 * Wraps an iterator and pairs each element with its zero-based position, checking the counter for
 * overflow.
 */
package collections

internal class IndexedIterator<T>(val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    var index = 0

    override fun next() : IndexedValue<T> {
        // The current count is used and then advanced, so the first element gets 0.
        val index = index
        this.index = index + 1
        return IndexedValue(checkIndexOverflow(index), iterator.next())
    }

    override fun hasNext() : Boolean = iterator.hasNext()
}
