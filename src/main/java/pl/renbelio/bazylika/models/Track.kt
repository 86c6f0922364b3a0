package pl.renbelio.bazylika.models

/**
 * A point of a route; every field has a default so an instance can be built without arguments,
 * and every field is mutable, since routes are read field by field from the maps archive.
 */
class Track(
        var id: Int = 0,
        var name: String = "",
        var description: String = "",
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var radius: Int = 0,
        var isEnabled: Boolean = false,
        var isMap: Boolean = false,
        var isPlaying: Boolean = false,
        var isChosen: Boolean = false
)
