package app.location2

/**
 * Anonymous subclass keeps the nested generic map type readable at runtime.
 */
private val referrerMapTypeToken = object : y8.a_2<HashMap<String, List<Int>>>() {}
