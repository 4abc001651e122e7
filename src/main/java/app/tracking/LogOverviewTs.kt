/*
 * Formats, when called, a connection overview line tagged ts with ts.
 */
package app.tracking

class LogOverviewTs(val ts: Long) : () -> String {
    override fun invoke(): String ="log connection overview ts=$ts"
}
