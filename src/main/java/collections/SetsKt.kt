package collections

import java.util.HashSet

/**
 * Returns an empty read-only set.
 */
public fun <T> emptySet(): Set<T> = EmptySet

/**
 * 使用给定的可变元素数组 [elements] 构建新的 hashSet
 *
 * @param elements the elements to initialize the set with.
 */
public fun <T> hashSetOf(vararg elements: T): HashSet<T> =
    elements.toCollection(HashSet<T>(mapCapacity(elements.size)))

/**
 * [Set]的扩展函数，如果是空集，则返回一个空集合/如果是仅有一个元素的集合，则构造一个新的单个元素的集合，否则原样返回
 */
internal fun <T> Set<T>.optimizeReadOnlySet(): Set<T> = when (size) {
    // Empty sets share one instance, and one-element sets become a compact singleton.
    0 -> emptySet()
    1 -> singletonSet(iterator().next())
    else -> this
}

/**
 * Returns a new read-only set of given elements.  [setOf]：创建一个只读集合并返回，约定：调用点的类型推断为[Set]
 */
public fun <T> setOf(vararg elements: T): Set<T> =
    if (elements.size > 0) elements.toSet() else emptySet()
