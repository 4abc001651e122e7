/*
 * Builds a log message text that carries the current global session id.
 */
package app.tracking

private object ApiStartLogAction : () -> Any {
    override fun invoke(): Any {
        return "api start sessionId=${SessionState.sessionId}"
    }
}
