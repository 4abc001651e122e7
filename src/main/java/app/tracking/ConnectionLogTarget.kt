/*
 * SessionState gets a second name and a name property that returns sessionId.
 */
package app.tracking

// ConnectionOverviewLogger checks its session against the current one under this name
internal typealias ConnectionLogTarget = SessionState

internal val SessionState.name: String get() = sessionId
