/*
 * Reports the reporter's entry count and current JSON, both computed only when invoked.
 */
package app.tracking

class LogMapKeyState(val builder: ConnectReporter) : () -> String {
    override fun invoke(): String {
        return "map key size is ${builder.entries.size} not in a correct state ${builder.toJson()}"
    }
}
