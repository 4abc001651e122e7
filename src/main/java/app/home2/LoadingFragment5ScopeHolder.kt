/*
 * Wraps a coroutine scope in a read-only property.
 */
package app.home2

import kotlinx.coroutines.CoroutineScope

class  LoadingFragment5ScopeHolder(val scope: CoroutineScope)
