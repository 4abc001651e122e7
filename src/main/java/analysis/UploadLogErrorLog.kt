/*
 * Fixed lazy log message written when a log upload fails.
 */
package analysis

object UploadLogErrorLog : Function0<String> {
    override fun invoke(): String {
        return "uploadLog error"
    }
}
