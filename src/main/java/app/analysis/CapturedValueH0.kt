/*
 * Holds one read-only String value and has no behaviour.
 */
package app.analysis

class CapturedValueH0(
    val value: String
)
