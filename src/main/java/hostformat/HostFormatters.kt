/*
 * Both formatters return each host unchanged, so the joined logs print the raw host names.
 */
package hostformat

// The joinToString transforms the host-list check logs of app.dns print their lists with.

object LocalHostFormatter : (String) -> CharSequence {
    override fun invoke(host: String): CharSequence = host
}

object RemoteHostFormatter : (String) -> CharSequence {
    override fun invoke(host: String): CharSequence = host
}
