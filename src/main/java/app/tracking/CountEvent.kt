/*
 * Formats, when called, a connect start line tagged cc with count_number.
 */
package app.tracking

class CountEvent(val count_number: Int) : () -> String {
    override fun invoke(): String ="log connect start cc=$count_number"
}
