/*
 * Shows the saved items as numbered markers on a satellite Google map and keeps the camera on the
 * shared centerLat/centerLon point. onCreateView passes the saved state to the MapView and starts
 * the location client. Once the map is ready, it sets the listeners, the info window adapter and a
 * polling timer, and it returns the layout inside a TouchableWrapper. onShown later reloads the
 * items and redraws the markers, which needs mMap to be set first. Tapping an info window copies
 * that item's coordinates into centerLat/centerLon, and the timer then animates the camera there.
 */
package pl.renbelio.bazylika.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseFragment
import pl.renbelio.bazylika.centerLat
import pl.renbelio.bazylika.centerLon
import pl.renbelio.bazylika.models.Item

@SuppressLint("LogNotTimber")
class MapFragment : BaseFragment() {

    /**
     * Connected when the view is created and disconnected again in onDestroyView.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * True from a finger going down on the map until it lifts, as set by TouchableWrapper.
     */
    private var mMapIsTouched = false

    private lateinit var googleMapView: MapView
    /**
     * The last point the camera was sent to; the timer compares against it so the same point is
     * not animated to twice.
     */
    private var shownCentre: LatLng? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map, container, false)

        mainActivity?.hideKeyboard()

        googleMapView = view.findViewById(R.id.mapView)
        // MapView must receive the host's lifecycle calls itself; this call starts that chain, and
        // the overrides below continue it.
        googleMapView.onCreate(savedInstanceState)

        try {
            // A failure here is only printed, and building the map goes on anyway.
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        googleApiClient = GoogleApiClient.Builder(activity!!.applicationContext)
                .addApi(LocationServices.API)
                .build()

        googleApiClient!!.connect()

        // Everything that touches mMap is set up in this callback, since mMap is null until the
        // map is ready.
        googleMapView.getMapAsync { googleMap ->
            mMap = googleMap

            locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Ask for the location permission if it has not been granted yet
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSION_ACCESS_FINE_LOCATION)
            }

            // This is checked again at once because requestPermissions answers asynchronously, so
            // on a first request the location layer stays off here.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap!!.isMyLocationEnabled = true
            }

            mMap!!.setOnMyLocationButtonClickListener {
                Log.d("GMF", "Clicked Location Button")
                // Returning false lets the map still do its default move to the user's location.
                updateViewFromLocation = true
                false
            }

            mMap!!.setOnInfoWindowClickListener { marker ->
                val title = marker.title
                // Marker titles are built in onShown as "id. title", so for "12. Name" the first
                // part is "12".
                val parts = title.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val trackId = Integer.parseInt(parts[0])
                mainActivity?.onOpenDetails(trackId)
                mainActivity?.setMainTitle(getString(R.string.back))
                // Copies the matching item's coordinates into the shared centre, and the camera
                // timer picks them up within 2 s.
                for (track in itemArray) {
                    if (trackId == track.id) {
                        centerLat = track.latitude
                        centerLon = track.longitude
                    }
                }
            }

            mMap!!.setMapType(GoogleMap.MAP_TYPE_SATELLITE)
            mMap!!.getUiSettings().setMapToolbarEnabled(false)
            mMap!!.getUiSettings().setZoomControlsEnabled(true)
            mMap!!.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

            // Move the camera to each newly selected point; the user's own moves stay until then
            disposable.add(Observable.interval(0, 2000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        try {
                            val place1 = LatLng(centerLat, centerLon)
                            // LatLng values compare by their coordinates, so an unchanged centre
                            // returns here without moving the camera.
                            if (place1 == shownCentre) return@subscribe
                            shownCentre = place1
                            val center = CameraPosition.Builder()
                                    .target(place1).zoom(18f)
                                    .bearing(360f).build()
                            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(center))
                        } catch (e: Throwable) {

                        }
                    }, {}))

        }


        // The layout is wrapped so touches can be seen before the map handles them.
        val wrapper = TouchableWrapper(context!!)

        wrapper.addView(view)


        return wrapper
    }

    /**
     * Replaced on each onShown call; the info window listener searches it by id.
     */
    var itemArray: MutableList<Item> = mutableListOf()
    override fun onShown(position: Int) {
        try {
            // The old markers are cleared before they are added again, and mMap may still be
            // null if the map is not ready; the catch-all below hides that NullPointerException
            // and any other failure.
            itemArray =  preferences.getItemArray(Constants.ITEMLISTARRAY).toMutableList()
            mMap!!.clear()

            for (item in itemArray) {
                // Items whose latitude is exactly 0.1 get no marker.
                if (item.latitude != 0.1) {
                    val location = LatLng(item.latitude, item.longitude)
                    val title = "" + item.id + ". " + item.title

                    // The icon canvas is 80x100, while the marker art is scaled to 100x100 and
                    // drawn from x = -10, so 10 px are cut from each side.
                    val bmp = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val paint = Paint()
                    paint.textSize = 45f
                    paint.color = Color.WHITE

                    val opt = BitmapFactory.Options()
                    opt.inMutable = true
                    val marker = BitmapFactory.decodeResource(resources, R.drawable.mapmarker,opt)
                    val scaled = Bitmap.createScaledBitmap(marker, 100, 100, true)
                    canvas.drawBitmap(scaled, -10f, 0f, paint)
                    // A leading space roughly centres one-digit ids; for example, 7 is drawn as "
                    // 7" at x 15 on baseline 65.
                    val prefix = if (item.id < 10) " " else ""
                    canvas.drawText(prefix + item.id, 15f, 65f, paint)

                    // Anchor (0.5, 1) puts the bottom centre of the icon on the item's position.
                    mMap!!.addMarker(
                            MarkerOptions()
                                    .position(location)
                                    .title(title)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                                    .anchor(0.5f, 1f)
                    )
                }
            }
        } catch (e : IllegalStateException) {

        }   catch (e: IOException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: SecurityException) {
        } catch (e: Exception) {
        } catch (e: Error) {
        }

    }

    override fun onResume() {
        super.onResume()
        googleMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        googleMapView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new client is built and connected in each onCreateView, so the one for this view is
        // released here.
        googleApiClient?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        googleMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        googleMapView.onLowMemory()
    }

    internal var locationManager: LocationManager? = null
    internal var mMap: GoogleMap? = null
    internal var updateViewFromLocation = false

    companion object {
        /**
         * The request code passed to requestPermissions, so a permission result callback can tell
         * this request apart.
         */
        const val MY_PERMISSION_ACCESS_FINE_LOCATION = 12
    }

    override val layout: Int = R.layout.fragment_map

    /**
     * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for
     * the body; one inflated view is reused for every marker, and only its title text is replaced.
     */
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        @SuppressLint("InflateParams")
        private val markerView: View

        init {
            markerView = activity!!.getLayoutInflater().inflate(R.layout.popup_map, null)
        }

        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View {
            val title = markerView.findViewById<TextView>(R.id.title)
            title.setText(marker.title)
            return markerView
        }
    }

    private inner class TouchableWrapper(context: Context) : FrameLayout(context) {

        /**
         * Sees every touch on its way to the map without taking it, since the parent's result is
         * returned. A new touch also clears the follow flag that the location button sets.
         */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mMapIsTouched = true
                    updateViewFromLocation = false
                }
                MotionEvent.ACTION_UP -> mMapIsTouched = false
            }

            return super.onInterceptTouchEvent(event)
        }
    }
}
