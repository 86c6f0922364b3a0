/*
 * Stand-in for Google Maps' model classes (com.google.android.gms:play-services-maps): plain
 * values that keep what the app gives them, for the GoogleMap stand-in beside them.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class CameraPosition private constructor(val target: LatLng?, val zoom: Float, val bearing: Float) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f
        private var bearing = 0f
        fun target(location: LatLng) = apply { target = location }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, bearing)
    }
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title = ""
    internal var icon: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1f
    fun position(latlng: LatLng) = apply { position = latlng }
    fun title(title: String) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

class Marker internal constructor(options: MarkerOptions) {
    val position = options.position
    val title = options.title
    val icon = options.icon
    val anchorU = options.anchorU
    val anchorV = options.anchorV
}
