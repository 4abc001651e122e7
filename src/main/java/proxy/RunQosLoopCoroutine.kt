package proxy

import app.proxy.QosGuard

/** The teardown's stop of the QoS guard: its loop, selector and thread. */
suspend fun RunQosLoopCoroutine(guard: QosGuard) = guard.stop()
