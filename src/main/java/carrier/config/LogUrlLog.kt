/*
 * Function object that builds a URL log message only when invoked.
 */
package carrier.config

class LogUrlLog(val url: String): () -> Any {
    override fun invoke(): Any {
        return "logUrl() log url=$url"
    }
}
