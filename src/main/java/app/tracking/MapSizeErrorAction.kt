/*
 * When invoked, builds an error text from the builder's pair count and its JSON.
 */
package app.tracking

class MapSizeErrorAction(val builder: JsonEventBuilder) : () -> Any {
    override fun invoke(): Any {
        return "map key size is ${builder.pairs.size} not in a correct state ${builder.toJson()}"
    }
}
