package app.location2

/**
 * Type token that keeps the full HashMap<String, List<Int>> generic type.
 */
class MccListMapType : y8.a_2<HashMap<String, List<Int>>>()
