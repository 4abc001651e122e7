/*
 * Supplies a log line showing the whole utmParams map.
 */
package app.location2

class UtmSourceLog(private val utmParams: HashMap<String, String>) : () -> String {
    override fun invoke(): String = "utm_source $utmParams"
}
