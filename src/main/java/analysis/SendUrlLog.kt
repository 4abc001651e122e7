/*
 * Lazy log message naming the URL sent to the server.
 */
package analysis

class SendUrlLog(
    /// 发送的url url
    private val url: String
) : Function0<String> {
    override fun invoke(): String {
        return "send url 2 server=$url"
    }
}
