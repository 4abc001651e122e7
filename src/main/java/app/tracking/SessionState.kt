/*
 * Holds the process-wide current session id, which starts out empty.
 */
package app.tracking

internal object SessionState {
    var sessionId = ""
}
