/*
 * Supplies the fixed log message used when changing the notification setting fails.
 */
package app.location2

object ChangeNotificationErrorLog : () -> String {
    override fun invoke(): String = "change vpn notification error"
}
