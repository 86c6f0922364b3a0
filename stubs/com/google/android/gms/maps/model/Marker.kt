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

class CameraPosition private constructor(val target: LatLng?) {
    class Builder {
        private var target: LatLng? = null
        fun target(location: LatLng) = apply { target = location }
        /**
         * Zoom and bearing are dropped in this stub, unlike Google Maps, whose CameraPosition
         * keeps both.
         */
        fun zoom(zoom: Float) = this
        fun bearing(bearing: Float) = this
        fun build() = CameraPosition(target)
    }
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title = ""
    internal var icon: BitmapDescriptor? = null
    fun position(latlng: LatLng) = apply { position = latlng }
    fun title(title: String) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = this
}

class Marker internal constructor(options: MarkerOptions) {
    val position = options.position
    val title = options.title
    val icon = options.icon
}
