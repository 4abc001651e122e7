/*
 * Maps a nullable Int to text, so null yields the string "null".
 */
package app.location2

internal object IntegerToStringMapper : (Int?) -> String {
    override fun invoke(value: Int?): String = value.toString()
}
