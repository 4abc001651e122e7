/*
 * Formats, when called, a connection overview line tagged n with num.
 */
package app.tracking

class StepEvent(val num: Int) : () -> String {
    override fun invoke(): String ="log connection overview n=$num"
}
