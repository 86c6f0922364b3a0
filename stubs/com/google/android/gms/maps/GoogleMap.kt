/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), a renderer that works only
 * through the Google Play services app on a device. It draws nothing beyond a plain view: MapView
 * hands over a GoogleMap once the view exists. The map keeps the markers, the camera, the
 * info-window adapter and its listener where a run can read them, and accepts the display settings.
 * A run taps a marker's info window with clickInfoWindow, which calls the app's listener with that
 * marker, and drags the map with pan, which moves the camera as a person's drag would.
 */
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MapView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val map = GoogleMap()

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onLowMemory() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context) = 0
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}

class UiSettings internal constructor() {
    fun setMapToolbarEnabled(enabled: Boolean) {}
    fun setZoomControlsEnabled(enabled: Boolean) {}
}

class GoogleMap internal constructor() {

    val markers = mutableListOf<Marker>()
    var cameraPosition: CameraPosition? = null
        private set
    var isMyLocationEnabled = false
    private val uiSettings = UiSettings()
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var onInfoWindowClickListener: OnInfoWindowClickListener? = null

    fun getUiSettings() = uiSettings

    fun setMapType(type: Int) {}

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter) {
        infoWindowAdapter = adapter
    }

    fun addMarker(options: MarkerOptions) = Marker(options).also { markers.add(it) }

    fun clear() = markers.clear()

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener) {
        onInfoWindowClickListener = listener
    }

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener) {}

    /** A person's drag of the map to the given point. */
    fun pan(target: LatLng) {
        cameraPosition = CameraPosition.Builder().target(target).build()
    }

    /** What a tap on the marker's info window does: the window's view, then the app's listener. */
    fun clickInfoWindow(marker: Marker): View? {
        val window = infoWindowAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
        onInfoWindowClickListener?.onInfoWindowClick(marker)
        return window
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun interface OnMyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    companion object {
        const val MAP_TYPE_SATELLITE = 2
    }
}
