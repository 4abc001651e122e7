package collections

/**
 * Returns an immutable set containing only the specified object [element].
 */
fun <T> singletonSet(element: T): Set<T> = java.util.Collections.singleton(element)
