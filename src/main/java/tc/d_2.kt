/*
 * Joins KCallable and Function into one type for callables returning R.
 */
package tc

import kotlin.reflect.KCallable as a_2

interface d_2<R> : a_2<R>, Function<R>
