/*
 * Orders elements by ascending ProxyQos delay; a non-ProxyQos element throws ClassCastException.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.ProxyQos
import java.util.Comparator

internal class ProxyQosComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ProxyQos).delay, (o2 as ProxyQos).delay)
    }
}
