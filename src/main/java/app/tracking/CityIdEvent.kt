/*
 * Formats, when called, a connection overview line tagged c with city_id.
 */
package app.tracking

class CityIdEvent(val city_id: Int) : () -> String {
    override fun invoke(): String  = "log connection overview c=$city_id"
}
