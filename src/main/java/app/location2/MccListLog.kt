/*
 * Supplies a log line showing the mccList map, or null when it is absent.
 */
package app.location2

class MccListLog(private val mccList: HashMap<String, List<Int>>?) : () -> String {
    override fun invoke(): String = "last mcc list is = $mccList"
}
