package app.ixridex

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

// Reference to FlowCollector.emit in its plain three-argument function form
@Suppress("UNCHECKED_CAST")
val emitFunction = FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
