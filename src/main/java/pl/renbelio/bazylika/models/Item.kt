/*
 * Holds one item's title, three descriptions, image and audio names, latitude and longitude with
 * radius, and a playback flag; only isPlaying can change.
 */
package pl.renbelio.bazylika.models

class Item(
        val id: Int = 0,
        val title: String = "",
        val desc1: String = "",
        val desc2: String = "",
        val desc3: String = "",
        val img: String = "",
        val type: Int = 0,
        val audioname: String = "",
        val inBasilic: Int = 0,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val radius: Int = 0,
        var isPlaying: Boolean = false
)
