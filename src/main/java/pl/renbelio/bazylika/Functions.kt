/*
 * Top-level mutable state that any class can read or write: loaded tracks, the content folder,
 * current and center coordinates, and a play id.
 */
package pl.renbelio.bazylika

import pl.renbelio.bazylika.models.Track

var listOfTracks: MutableList<Track> = ArrayList()
var contentFolder: String = ""
var currentLat: Double = 0.0
var currentLon: Double = 0.0
var centerLat: Double = 49.712971
var centerLon: Double = 22.014123
var playID: Int = 0

val defaultPoster : String = "http://1.customer.example/wp-content/uploads/2019/04/MB-1.png"
