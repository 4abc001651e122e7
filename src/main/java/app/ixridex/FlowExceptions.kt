/*
 * Rethrows the abort unless its collector is identically the given owner.
 */
package app.ixridex

import kotlinx.coroutines.flow.FlowCollector

fun FlowAbortException.checkOwnership(owner: FlowCollector<*>) {
    if (collector !== owner)
        throw this
}
