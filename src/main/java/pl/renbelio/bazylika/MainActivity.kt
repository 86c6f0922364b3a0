/*
 * Runs the tour's main screen: a three-page ViewPager that the drawer buttons switch between, a
 * details fragment shown over it, and a player fragment, with audio played through a bound
 * MediaService. Fused-provider location fixes flow from mLocationCallback into onLocationChanged.
 * That method compares each stored Item's position with its radius and opens the item's details
 * once. onCreate must build the service connection before onStart binds with it, and must run
 * initMenu before onCloseDetails uses the title and burger views. The shared openDetails flag
 * decides whether the menu button and the back key close the details or act on the drawer.
 */
package pl.renbelio.bazylika

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import kotlinx.android.synthetic.main.activity_main.*

import pl.renbelio.bazylika.adapter.MainAdapter
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.base.BaseFragment
import pl.renbelio.bazylika.fragment.DetailsFragment
import pl.renbelio.bazylika.fragment.PlayerFragment
import pl.renbelio.bazylika.models.Item
import pl.renbelio.bazylika.utils.MediaService

class MainActivity : BaseActivity(), View.OnClickListener  {


    /**
     * Found once in onCreate from the layout and then only shown or hidden by fragment
     * transactions, so the same instance serves the whole activity.
     */
    private lateinit var trackDetailsFragment: DetailsFragment
    private lateinit var playerFragment: PlayerFragment

    private lateinit var renbelio: ImageView
    private lateinit var close: Button
    private lateinit var btnMenuList: Button
    private lateinit var btnMenuGarden: Button
    private lateinit var btnMenuBasilic: Button


    private lateinit var mainDrawerLayout: DrawerLayout
    private lateinit var mainMenu: RelativeLayout
    private lateinit var mainTitle: TextView
    private lateinit var burger: ImageView
    private lateinit var openFacebookAlert: ImageView


    // The update interval for the location request, in milliseconds.
    private val INTERVAL: Long = 2000
    // A fast ceiling of update intervals, in milliseconds.
    private val FASTEST_INTERVAL: Long = 1000
    // A request to connect to Location Services
    internal lateinit var mLocationRequest: LocationRequest
    lateinit var mLastLocation: Location
    private val REQUEST_PERMISSION_LOCATION = 10
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * True from onOpenDetails until onCloseDetails; the menu button and the back key read it to
     * decide what they do.
     */
    private var openDetails = false



    // Use mediaConnection and playIntent to start service
    private var mediaBound = false
    /**
     * Becomes non-null the first time onStart binds and starts the service and is never cleared,
     * so later onStart calls skip binding; destroyService reuses it to stop the service.
     */
    private var playIntent: Intent? = null

    private lateinit var mediaConnection: ServiceConnection
    /**
     * Null until onServiceConnected delivers the binder's service; playTrack and onBackPressed do
     * nothing with it until then.
     */
    var mediaService: MediaService? = null
    /**
     * Read in onCreate from preferences; on a first start, with nothing stored, filled by the
     * search's first database load. onLocationChanged sets each element's isPlaying flag as the
     * user comes near it.
     */
    var itemList: MutableList<Item> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The casts assume the layout's details and player containers hold these fragment types;
        // any other type throws ClassCastException at startup.
        this.trackDetailsFragment = supportFragmentManager.findFragmentById(R.id.details) as DetailsFragment

        this.playerFragment = supportFragmentManager.findFragmentById(R.id.player) as PlayerFragment


        // Created here because startLocationUpdates fills it in, and it may run later from the
        // permission callback.
        mLocationRequest = LocationRequest()


        mainMenu = findViewById(R.id.main_menu)
        mainMenu.setOnClickListener(this)
        btnMenuList = findViewById(R.id.searchItemBtn)
        btnMenuGarden = findViewById(R.id.mapItemBtn)
        btnMenuBasilic = findViewById(R.id.basilicItemBtn)
        // Each drawer button closes the drawer and jumps to its own page; indexes 0, 1 and 2 are
        // the adapter's three pages.
        btnMenuList.setOnClickListener{

            mainDrawerLayout.closeDrawer(GravityCompat.START)
            viewPager.currentItem = 0
        }
        btnMenuGarden.setOnClickListener{

            mainDrawerLayout.closeDrawer(GravityCompat.START)
            viewPager.currentItem = 1
        }
        btnMenuBasilic.setOnClickListener{

            mainDrawerLayout.closeDrawer(GravityCompat.START)
            viewPager.currentItem = 2
        }

        //Set default tab (first)
        viewPager.currentItem = 0
        // Loaded before the tabs and location updates start, so proximity checks have items to
        // test.
        itemList = preferences.getItemArray(Constants.ITEMLISTARRAY).toMutableList()
        contentFolder = preferences.getString(Constants.CONTENT_FOLDER).toString()
        listOfTracks = preferences.getMap("${preferences.getInt(Constants.USERROUTE)}_route").toMutableList()
        //Set up the menu drawer
        initMenu()
        //Set up the tabs
        initAdapter()
        // Hides the details fragment and resets the title and the burger icon; this needs the
        // views that initMenu looks up.
        onCloseDetails(false)
        // Only builds the connection object; binding happens in onStart, which runs after
        // onCreate.
        setMediaPlaybackService()

        // When permission is missing, checkPermissionForLocation asks for it, and updates start
        // later from onRequestPermissionsResult.
        if (checkPermissionForLocation(this@MainActivity)) {
            startLocationUpdates()
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checked regardless of the permission result, so this dialog can appear together with the
        // permission request.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
        }
        //Open facebook alert
        openFacebookAlert = findViewById(R.id.openFacebook)
        openFacebookAlert.setOnClickListener {
            likeFacebook()
        }
    }

    /**
     * Stores the user's answer under the "LinkOpen" preference; the positive answer also opens a
     * web page. The dialog is not cancelable, so one of the two buttons must be pressed.
     */
    private fun likeFacebook() {
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setMessage(getString(R.string.facebookTitle))
        builder.setCancelable(false)
        builder.setNegativeButton(getString(R.string.facebookNO),{ dialog, id ->
            preferences.putBoolean(Constants.LINKOPEN, false)
        })
        builder.setPositiveButton(getString(R.string.facebookOK),{ dialog, id ->
            preferences.putBoolean(Constants.LINKOPEN, true)
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/"))
            startActivity(intent)
        })

        val alert = builder.create()
        alert.show()
    }

    /**
     * Main initialization for menu
     */
    private fun initMenu() {
        // Looks up the views that onClick, onOpenDetails and onCloseDetails use, so it must run
        // before any of them.
        mainTitle = findViewById(R.id.main_title_activity)
        mainTitle.text = getString(R.string.search_title)
        mainDrawerLayout = findViewById(R.id.main_drawer_layout)
        burger = findViewById(R.id.burger)

        close = findViewById(R.id.closeBtn)
        close.setOnClickListener{
            closeGameDialog()
        }

        renbelio = findViewById(R.id.renbelio)
        renbelio.setOnClickListener {
            mainDrawerLayout.closeDrawer(GravityCompat.START)
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.tour-guide.example"))
            startActivity(intent)
        }
        hideKeyboard()
    }



    /**
     * Only main_menu is registered with this listener. While details are open the button shows the
     * back icon and closes them; otherwise it toggles the drawer.
     */
    override fun onClick(view: View?) {

        when (view?.id) {

            R.id.main_menu -> {

                if (openDetails) {
                    onCloseDetails(true)
                } else {
                    if (mainDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mainDrawerLayout.closeDrawer(GravityCompat.START)
                    } else {

                        mainDrawerLayout.openDrawer(GravityCompat.START)
                    }
                }
            }
        }
    }

    /**
     * Main initialization of adapter of a tab
     */

    private fun initAdapter() {
        // With three pages, a limit of 2 keeps every page fragment alive, so the tag lookups below
        // can find whichever page is current.
        view_pager.offscreenPageLimit = 2
        view_pager.adapter = MainAdapter(applicationContext, supportFragmentManager)


        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The player hears about the page first. If details are visible, changing pages closes
            // them, and onCloseDetails then calls onShown(0) on the current page. Otherwise the
            // current page gets onShown with its position. The tag follows the
            // "android:switcher:<pager id>:<index>" form that the support FragmentPagerAdapter
            // gives its pages. The nullable cast skips onShown when no fragment has the tag.
            override fun onPageSelected(position: Int) {
                this@MainActivity.playerFragment.onPageSelected(position)

                if (this@MainActivity.trackDetailsFragment.isVisible) {
                    this@MainActivity.onCloseDetails(false)
                } else {

                    (supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.currentItem) as BaseFragment?)?.onShown(position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }



    @SuppressLint("LogNotTimber")
    override fun onStart() {
        super.onStart()
        if (playIntent == null) {
            playIntent = Intent(applicationContext, MediaService::class.java)
            // Binding with BIND_AUTO_CREATE creates the service if needed. Starting it as well
            // lets it run on its own until destroyService stops it.
            bindService(playIntent, mediaConnection, Context.BIND_AUTO_CREATE)
            startService(playIntent)
        }
    }

    /**
     * Instance of MediaService is binding
     */

    private fun setMediaPlaybackService() {

        mediaConnection = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName, service: IBinder) {

                // Assumes MediaService returns a MediaService.MediaBinder from onBind.
                val binder = service as MediaService.MediaBinder
                mediaService = binder.service
                mediaBound = true
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Only the flag is cleared; mediaService keeps its last reference.
                mediaBound = false
            }
        }
    }

    /**
     * Plays the given track, unless it is already the current track and is
     * either playing or paused before its last 500 ms.
     * @param position id of the track to play
     */

    fun playTrack(position: Int,  audioName:String) {
        val service = mediaService
        // Playback is restarted only for a different track, or for the same track when it is
        // stopped within its last 500 ms. For example, track 3 paused at 59,700 of 60,000 ms gives
        // 59,700 ≥ 59,500, so it plays again; paused at 10,000 ms it is left as is.
        if (service != null && service.trackId == position && !(service.isNotPlaying && service.position!! >= service.trackLength!! - 500)) {

        } else if (service != null) {
            // The player fragment is notified before the service begins the new track.
            playerFragment.onTrackSelected()
            service.playTrack(audioName, position)
        }
    }



    fun hideKeyboard(){
        try{
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

            // The currently focused view gives the correct window token.
            imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Check if gps is enabled
     */

    private fun buildAlertMessageNoGps() {
        // Yes opens the system location settings; No finishes the activity, leaving the app
        // without its main screen.
        val builder = AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, id ->
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    11
                )
            }
            .setNegativeButton("No") { dialog, id ->
                dialog.cancel()
                this@MainActivity.finish()
            }
        val alert = builder.create()
        alert.show()
    }

    protected fun startLocationUpdates() {

        // Create the location request to start receiving updates
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // High accuracy, with updates every 2000 ms and no faster than every 1000 ms.
        mLocationRequest.interval = INTERVAL
        mLocationRequest.fastestInterval = FASTEST_INTERVAL

        // Create LocationSettingsRequest object using location request
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        val locationSettingsRequest = builder.build()

        // Check whether location settings are satisfied
        val settingsClient = LocationServices.getSettingsClient(this)
        settingsClient.checkLocationSettings(locationSettingsRequest)
        // Assigned before the permission check, so the client is non-null at the request below.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Returns without requesting updates only when neither fine nor coarse location is
        // granted.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            return
        }
        // Looper.myLooper() delivers callbacks on the calling thread; from onCreate or the
        // permission callback that is the main thread.
        mFusedLocationProviderClient!!.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback, Looper.myLooper()
        )
    }

    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Passes only the newest fix of the batch on.
            onLocationChanged(locationResult.lastLocation)
        }
    }

    /**
     * Stores the fix and passes its coordinates to currentLat and currentLon. It then scans
     * every item. An item in range that is not yet marked playing becomes the map centre, has its
     * details opened and is marked playing, so later fixes skip it while the flag stays set. When
     * several items are in range in one fix, each is opened in list order.
     */
    fun onLocationChanged(location: Location) {


        // New location has now been determined
        mLastLocation = location

        currentLat = mLastLocation.latitude
        currentLon = mLastLocation.longitude

        for (item in itemList) {

            try {
                val distance = measureDistance(mLastLocation.latitude,mLastLocation.longitude,item.latitude,item.longitude)
                // measureDistance returns meters, so radius is compared as meters; for example,
                // 12.4 m against a radius of 20 opens the item.
                if(distance < item.radius) {

                    Log.e(
                        "Distance",
                        "point: " + item.id + " distance" + distance
                    )
                    print(item.isPlaying)

                    if (!item.isPlaying) {
                        centerLat = item.latitude
                        centerLon = item.longitude
                        onOpenDetails(item.id)
                        item.isPlaying = true
                    }
                }
            } catch (e: Error) {
            }
        }
    }

    /**
     * Starts location updates once the location permission has been granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Only the first result is read, because checkPermissionForLocation requests a single
            // permission.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Below Android M permissions are granted at install, so the method returns true. On M and
     * later, a missing fine-location grant triggers the request and returns false; the answer
     * arrives in onRequestPermissionsResult.
     */
    fun checkPermissionForLocation(context: Context): Boolean {
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have permission
            val permission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_PERMISSION_LOCATION
                )
                result = false
            }
        }

        return result
    }

    companion object {

        /**
         * Haversine great-circle distance on a sphere of radius 6378.137 km, returned in meters.
         * Example: two points 0.001° of latitude apart on one meridian give dLat ≈ 1.745e-5 rad, c
         * ≈ 1.745e-5, and d ≈ 0.1113 km, about 111.3 m.
         */
        fun measureDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            /**
             * Will calculate distance between two location
             */
            val R = 6378.137 // Radius of earth in KM
            val dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180
            val dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180

            val a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(
                    lat2 * Math.PI / 180
                ) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
            // The atan2 form keeps c between 0 and π, even when a rounds to exactly 0 or 1.
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            val d = R * c
            return d * 1000 // meters
        }
    }

    /**
     * Sets the text of the main title
     */

    fun setMainTitle(title:String) {
        mainTitle.text = title
    }

    /**
     * Open details of selected in a list title
     */

    fun onOpenDetails(position: Int) {
        // The flag and the back icon change even when position is rejected. The fragment is shown
        // and told the position only if it is hidden; when details are already showing, it keeps
        // its current item.
        openDetails = true
        burger.setImageResource(R.drawable.burger_back)

        if(position <= itemList.size) {
            if (trackDetailsFragment.isHidden) {
                supportFragmentManager.beginTransaction()
                    .show(trackDetailsFragment)
                    .commitAllowingStateLoss()
                trackDetailsFragment.onShown(position)
            }
        }else{
            // A position above the list size closes the details and returns to the list instead.
            this.onCloseDetails(true)
        }
    }

    /**
     * Close details of selected in a list title
     */

    fun onCloseDetails(switchToList: Boolean) {
        // Resets the flag, the burger icon and the title to the app name.
        openDetails = false
        burger.setImageResource(R.drawable.menu)
        mainTitle.text = getString(R.string.app_name)
        if (switchToList && view_pager.currentItem == 0)
            view_pager.currentItem = 0
        if (switchToList && view_pager.currentItem == 1)
            view_pager.currentItem = 1
        if (switchToList && view_pager.currentItem == 2)
            view_pager.currentItem = 2
        // The fragment is told it is hidden before the transaction hides it.
        trackDetailsFragment.onHidden()
        supportFragmentManager.beginTransaction()
            .hide(trackDetailsFragment)
            .commitAllowingStateLoss()

        this.notifyTrackList(false)
        (supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.currentItem) as BaseFragment?)?.onShown(0)
    }

    /**
     * Disconnect from media service and stop it
     */

    fun destroyService() {
        // playIntent is set where onStart binds, so unbindService runs for that binding even if it
        // never connected or has disconnected; stopService then ends the started service too.
        if (playIntent != null) {
            mediaBound = false
            unbindService(mediaConnection)
            this.stopService(playIntent)

        }
    }

    private fun notifyTrackList(unselectAll: Boolean) {

    }

    /**
     * Stop media service after closing App
     */

    override fun onDestroy() {
        super.onDestroy()
        // The service is stopped every time this activity is destroyed.
        this.destroyService()
        mFusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
    }

    private fun closeGameDialog(){
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setMessage(getString(R.string.close_alert_title))
        // Cancelable, and the negative button does nothing, so dismissing keeps the user on this
        // screen; only the positive button calls onBYE.
        builder.setCancelable(true)
        builder.setNegativeButton(getString(R.string.close_alert_no),{ dialog, id ->

        })
        builder.setPositiveButton(getString(R.string.close_alert_yes),{ dialog, id ->

            onBYE()
        })

        val alert = builder.create()
        alert.show()
    }

    fun onBYE() {
        // Opens LanguageActivity, then finishes this activity, which triggers onDestroy and stops
        // the media service.
        this@MainActivity.startActivity(Intent(this@MainActivity,LanguageActivity::class.java))
        super@MainActivity.finish()

    }

    /**
     * Exposes the synthetic view_pager view under a property name.
     */
    val viewPager: ViewPager
        get() = view_pager

    override fun onBackPressed() {
        // A paused or stopped player's notification is removed when the user presses back.
        if ( mediaService!=null && mediaService!!.isNotPlaying ) {
            mediaService!!.cancelNotification()
        }

        // Back first closes the details, then the drawer, and otherwise asks whether to leave.
        if (openDetails) {
            onCloseDetails(true)
        } else {
            if (mainDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mainDrawerLayout.closeDrawer(GravityCompat.START)
            } else {
                closeGameDialog()
            }
        }
    }

}
