/*
 * Property type read from a receiver T, usable as both a KProperty and a one-argument function.
 */
package tc

import kotlin.jvm.functions.Function1 as l_2
import kotlin.reflect.KProperty as f_2

interface e_2<T, V> : f_2<V>, l_2<T, V> {
    fun get(receiver: T): V

    fun i(): a_2<T, V>

    interface a_2<T, V> : d_2<V>, l_2<T, V>
}
