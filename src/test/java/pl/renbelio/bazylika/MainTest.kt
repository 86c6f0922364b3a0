/*
 * Exercises MainActivity, the three-page screen with search, map and basilica plan, together with
 * the media service, location fixes and the details pane. Before each test the items are put both
 * in the database and in the Preferences cache, and folder pl and route 1 with two tracks are
 * stored. Location permission and GPS are granted, and a MediaService is built and bound by hand,
 * so its track, position and playing state can be read. start waits until the search list holds
 * all three items. Helpers then reach pages by the pager's fragment tag and the details pane by
 * id.
 */
package pl.renbelio.bazylika

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.renbelio.bazylika.data.Preferences
import pl.renbelio.bazylika.fragment.MapFragment
import pl.renbelio.bazylika.models.Item
import pl.renbelio.bazylika.models.Track
import pl.renbelio.bazylika.utils.MediaService
import java.io.File
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(app)
    private val locations = app.getSystemService(LocationManager::class.java)
    /**
     * Wejście and Ogród share the seventh value 1, which is why the first catalogue lists those
     * two. Ogród's last values are zero and its track is empty, and the map shows markers only for
     * the other two.
     */
    private val items = listOf(
        Item(1, "Wejście", "Brama główna", "Dalszy opis", "Koniec", "", 1, "1", 1, 49.712971, 22.014123, 20),
        Item(2, "Ołtarz", "Ołtarz główny", "", "", "http://img.example/2.png", 2, "2", 2, 49.7135, 22.0150, 20),
        Item(3, "Ogród", "Zielony zakątek", "", "", "", 1, "", 0, 0.1, 0.1, 0))
    private lateinit var service: MediaService
    private lateinit var main: MainActivity
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun mainScreen() {
        FirebaseDatabase.getInstance().getReference("item").setValue(items)
        // What an earlier run and the route choice left: the items' cache, the folder and the route.
        preferences.putItemArray(Constants.ITEMLISTARRAY, items)
        preferences.putString(Constants.CONTENT_FOLDER, "pl")
        preferences.putInt(Constants.USERROUTE, 1)
        // Route 1 plays tracks 1 and 2 in that order, which next and prev step through.
        preferences.putMap("1_route", listOf(Track(1, "Wejście"), Track(2, "Ołtarz")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        service = Robolectric.setupService(MediaService::class.java)
        // Routes the activity's bindService to this instance's binder, so the screen drives the
        // same service the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService::class.java), service.onBind(Intent()))
        for (id in 1..2) {
            val track = File(app.getExternalFilesDir(null), "pl/Content/Tracks/$id.mp3").absolutePath
            // Registers each track path as 60000 ms long with no preparation delay, which is why
            // the end time reads 1:00.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), ShadowMediaPlayer.MediaInfo(60000, 0))
        }
        online(true)
    }

    private fun start(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
        waitFor("the items") { list().adapter?.count == 3 }
        return main
    }

    /**
     * The tag is the one FragmentPagerAdapter gives its pages, so pages are found without going
     * through the adapter.
     */
    private fun page(index: Int): Fragment = main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$index")!!
    private fun list() = page(0).view!!.findViewById<ListView>(R.id.result_list)
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun details() = main.supportFragmentManager.findFragmentById(R.id.details)!!
    /**
     * Gives null when the view is hidden or empty, so a hidden line and a blank one compare alike.
     */
    private fun detail(id: Int) = details().view!!.findViewById<TextView>(id).takeIf { it.isShown && it.text.isNotEmpty() }?.text?.toString()
    /**
     * A hidden details pane counts as no title.
     */
    private fun shownTitle() = if (details().isHidden) null else detail(R.id.title)
    private fun click(id: Int) {
        view<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
    /**
     * The resource id the image's drawable was made from.
     */
    private fun resource(image: ImageView) = shadowOf(image.drawable).createdFromResId
    private fun titles(): List<String> {
        shadowOf(list()).populateItems()
        return (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    private fun openRow(index: Int) {
        shadowOf(list()).populateItems()
        list().getChildAt(index).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theDrawerAndTheTabsSwitchPagesAndTheTitleFollows() {
        start()
        val pager = view<ViewPager>(R.id.view_pager)
        val drawer = view<DrawerLayout>(R.id.main_drawer_layout)
        // Returns the page, the title text, and the index of the tab drawn in the active colour,
        // or -1 if none is.
        fun shown() = listOf(pager.currentItem, view<TextView>(R.id.main_title_activity).text.toString(),
            listOf(R.id.tab_button_search, R.id.tab_button_map, R.id.tab_button_basilika)
                .indexOfFirst { view<Button>(it).currentTextColor == app.getColor(R.color.navigationTextActive) })
        view<View>(R.id.main_menu).performClick()
        frames(main)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        view<View>(R.id.main_menu).performClick()
        frames(main)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        view<View>(R.id.main_menu).performClick()
        frames(main)
        // A drawer item both closes the drawer and switches the page.
        view<Button>(R.id.mapItemBtn).performClick()
        frames(main)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertEquals(listOf(1, "Mapa", 1), shown())
        // Drawer items and tab buttons alike must move page, title and highlighted tab together.
        for ((button, page, title) in listOf(Triple(R.id.basilicItemBtn, 2, "Bazylika"), Triple(R.id.searchItemBtn, 0, "Szukaj"),
                Triple(R.id.tab_button_basilika, 2, "Bazylika"), Triple(R.id.tab_button_map, 1, "Mapa"), Triple(R.id.tab_button_search, 0, "Szukaj"))) {
            view<Button>(button).performClick()
            assertEquals(listOf(page, title, page), shown())
        }

        view<ImageView>(R.id.openFacebook).performClick()
        // Confirming the link dialog stores LINKOPEN and opens the page.
        yes()
        assertTrue(preferences.getBoolean(Constants.LINKOPEN))
        assertEquals("https://www.facebook.com/", shadowOf(main).nextStartedActivity.dataString)
        view<Button>(R.id.closeBtn).performClick()
        yes()
        assertEquals(LanguageActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchKeepsMatchingItemsAndEachCatalogueItsType() {
        // Without the cache, start must load from the database. The extra child item/3 is a plain
        // string, and only the three real items end up listed and cached, so a malformed entry is
        // skipped.
        preferences.remove(Constants.ITEMLISTARRAY)
        FirebaseDatabase.getInstance().getReference("item/3").setValue("not an item")
        start()
        assertEquals(listOf("Wejście", "Ołtarz", "Ogród"), titles())
        assertEquals(3, preferences.getItemArray(Constants.ITEMLISTARRAY).size)

        // BRAMA matches Brama główna, so search ignores case and looks at the description as well
        // as the title.
        page(0).view!!.findViewById<EditText>(R.id.search_field).setText("BRAMA")
        page(0).view!!.findViewById<View>(R.id.search_btn).performClick()
        assertEquals(listOf("Wejście"), titles())
        page(0).view!!.findViewById<EditText>(R.id.search_field).setText("ołtarz")
        page(0).view!!.findViewById<View>(R.id.search_btn).performClick()
        assertEquals(listOf("Ołtarz"), titles())

        val catalogues = listOf(R.id.searchKatalog1, R.id.searchKatalog2, R.id.searchKatalog3, R.id.searchKatalog4).map { page(0).view!!.findViewById<Button>(it) }
        // A catalogue replaces the text search with a filter by the seventh value and paints only
        // its own button in the active colour.
        catalogues[0].performClick()
        assertEquals(listOf("Wejście", "Ogród"), titles())
        val active = app.getColor(R.color.navigationTextActive)
        assertEquals(listOf(true, false, false, false), catalogues.map { (it.background as ColorDrawable).color == active })

        // Leaving for the map and coming back gives the search page a new adapter.
        val shown = list().adapter
        view<Button>(R.id.tab_button_map).performClick()
        view<Button>(R.id.tab_button_search).performClick()
        waitFor("the search to load again") { list().adapter !== shown }
        // After destroy, a database change must leave the cache at three items.
        screen.pause().stop().destroy()
        FirebaseDatabase.getInstance().getReference("item").setValue(items.take(1))
        ShadowLooper.idleMainLooper()
        assertEquals(3, preferences.getItemArray(Constants.ITEMLISTARRAY).size)
    }

    @Test
    fun offlineWithoutCacheSearchAsksForAConnection() {
        preferences.remove(Constants.ITEMLISTARRAY)
        online(false)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No cache and no connection leave nothing to list, so the dialog is expected.
        waitFor("the no-connection dialog") { app.getString(R.string.isConected) in screen(main) }
    }

    @Test
    fun aRowShowsItsDetailsAndTheMenuButtonClosesThem() {
        start()
        openRow(0)
        // description2 stays hidden until more is pressed, and the back icon marks the pane as
        // open.
        assertEquals(listOf("Wejście", "Brama główna", null), listOf(shownTitle(), detail(R.id.description1), detail(R.id.description2)))
        // Wejście's image address is empty, so no image shows.
        assertFalse(details().view!!.findViewById<View>(R.id.imageDesc).isShown)
        assertEquals(R.drawable.burger_back, resource(view(R.id.burger)))
        details().view!!.findViewById<Button>(R.id.more).performClick()
        assertEquals(listOf("Dalszy opis", "Koniec"), listOf(detail(R.id.description2), detail(R.id.description3)))
        // More reveals the remaining lines and then hides itself.
        assertFalse(details().view!!.findViewById<View>(R.id.more).isShown)
        click(R.id.main_menu)
        assertEquals(null, shownTitle())
        assertEquals(R.drawable.menu, resource(view(R.id.burger)))

        openRow(1)
        assertEquals("Ołtarz", shownTitle())
        assertTrue(details().view!!.findViewById<View>(R.id.imageDesc).isShown)
        // Ołtarz has an image but an empty second description, so more is not offered.
        assertFalse(details().view!!.findViewById<View>(R.id.more).isShown)
        // The map button centres on the item's coordinates, switches to page 1 and closes the
        // pane.
        details().view!!.findViewById<Button>(R.id.btnMap).performClick()
        assertEquals(listOf(49.7135, 22.0150, 1), listOf(centerLat, centerLon, view<ViewPager>(R.id.view_pager).currentItem))
        assertEquals(null, shownTitle())

        ShadowLooper.idleMainLooper()
        openRow(2)
        // Ogród's coordinates are 0.1, 0.1, and the centre stays on Ołtarz, so opening this row
        // does not move the map.
        assertEquals(listOf("Ogród", 49.7135, 22.0150), listOf(shownTitle(), centerLat, centerLon))
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Back closes an open pane instead of moving the task to the background.
        assertEquals(listOf(null, false), listOf(shownTitle(), shadowOf(main).isTaskMovedToBack))
    }

    @Test
    fun thePlayerPlaysTheItemsAudioAndItsControlsAndNotificationActOnIt() {
        val zone = TimeZone.getDefault()
        // A zone 5:30 off UTC is set while the track starts, so the end time shows whether the
        // length is formatted without the local offset. Here it must still read 1:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        start()
        openRow(0)
        // Opening row 0 starts its track, and 10 s of looper time let playback begin.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        TimeZone.setDefault(zone)
        assertEquals(listOf(1, true), listOf(service.trackId, service.isPlaying))
        assertEquals("1:00", main.findViewById<TextView>(R.id.endTime).text.toString())
        val toggle = page(0).let { main.findViewById<ImageView>(R.id.play_pause_toggle) }
        toggle.performClick()
        assertEquals(listOf(false, R.drawable.mc_play_selector), listOf(service.isPlaying, resource(toggle)))
        toggle.performClick()
        assertEquals(listOf(true, R.drawable.mc_pause_selector), listOf(service.isPlaying, resource(toggle)))
        // Forward adds 5000 ms and rewind takes the same 5000 ms back.
        val at = service.position
        click(R.id.forward_button)
        assertEquals(at + 5000, service.position)
        click(R.id.rewind_button)
        assertEquals(at, service.position)

        // Next moves to route 1's second track and prev back to the first, and both keep playing.
        click(R.id.next_button)
        assertEquals(listOf(2, true), listOf(service.trackId, service.isPlaying))
        click(R.id.prev_button)
        assertEquals(listOf(1, true), listOf(service.trackId, service.isPlaying))

        // 61 s passes the 60 s length, so track 1 ends. Notification 0 still names it and carries
        // three actions.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        val ended = notifications.getNotification(0)
        assertEquals("1. Wejście", ended.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertEquals(3, ended.actions.size)

        // Sends an action the way a notification button does, straight to onStartCommand.
        fun command(action: String) {
            service.onStartCommand(Intent(action), 0, 1)
            ShadowLooper.idleMainLooper()
        }
        command(MediaService.ACTION_PLAY)
        assertTrue(service.isPlaying)
        command(MediaService.ACTION_FAST_FORWARD)
        // After the end the position is back at 0, so one fast forward gives exactly 5000.
        assertEquals(5000, service.position)
        command(MediaService.ACTION_REWIND)
        assertEquals(0, service.position)
        command(MediaService.ACTION_PAUSE)
        assertFalse(service.isPlaying)
        // Leaving with back clears the notification.
        main.onBackPressed()
        assertEquals(0, notifications.size())
    }

    @Test
    fun eachPlacedItemHasANumberedMarkerWhoseInfoWindowOpensIt() {
        start()
        view<Button>(R.id.tab_button_map).performClick()
        val map = (page(1) as MapFragment).mMap!!
        // Titles prefix the number, and each marker's icon bitmap differs, so numbers are drawn
        // into the icons.
        assertEquals(listOf("1. Wejście", "2. Ołtarz"), map.markers.map { it.title })
        val icons = map.markers.map { it.icon!!.bitmap }
        assertFalse(icons[0].sameAs(icons[1]))
        view<Button>(R.id.tab_button_search).performClick()
        view<Button>(R.id.tab_button_map).performClick()
        // Returning to the map tab must not add markers a second time.
        assertEquals(2, map.markers.size)

        centerLat = 49.7135
        centerLon = 22.0150
        // The centre values reach the camera within 2 s of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(LatLng(49.7135, 22.0150), map.cameraPosition!!.target)
        map.pan(LatLng(49.7140, 22.0160))
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // A pan by the user stays put after 4 s, so the centre is not pushed again.
        assertEquals(LatLng(49.7140, 22.0160), map.cameraPosition!!.target)
        // Clicking Ołtarz's info window opens its details pane.
        val window = map.clickInfoWindow(map.markers[1])!!
        ShadowLooper.idleMainLooper()
        assertEquals("2. Ołtarz", window.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Ołtarz", shownTitle())
    }

    /**
     * Sends a down and an up at (x, y) on the plan image, then drains the looper.
     */
    private fun tap(x: Float, y: Float) {
        val plan = page(2).view!!.findViewById<ImageView>(R.id.imageView)
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    private fun fix(lat: Double, lon: Double) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Time and elapsed realtime are set to now, so the fix is current.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun onAFirstStartTheLoadedItemsReachTheDetailsThePlanAndTheNearbyCheck() {
        preferences.remove(Constants.ITEMLISTARRAY)
        start()
        openRow(0)
        assertEquals("Wejście", shownTitle())
        click(R.id.main_menu)
        view<Button>(R.id.tab_button_basilika).performClick()
        // (120, 60) lies in the region that opens Ołtarz.
        tap(120f, 60f)
        assertEquals("Ołtarz", shownTitle())
        click(R.id.main_menu)
        fix(49.712971, 22.014123)
        assertEquals("Wejście", shownTitle())
    }

    @Test
    fun aTapOnTheBasilicaPlanOpensTheItemsOfThatRegionOnly() {
        start()
        view<Button>(R.id.tab_button_basilika).performClick()
        // (5, 5) lies in no region, so nothing opens.
        tap(5f, 5f)
        assertEquals(null, shownTitle())
        tap(120f, 60f)
        assertEquals("Ołtarz", shownTitle())
    }

    @Test
    fun aFixNearAnItemOpensItOnceAndCentresTheMap() {
        start()
        fix(50.0, 20.0)
        assertEquals(null, shownTitle())
        fix(49.71352, 22.01501)
        assertEquals("Ołtarz", shownTitle())
        // The map centres on the item's own coordinates, not on the fix.
        assertEquals(listOf(49.7135, 22.0150), listOf(centerLat, centerLon))
        view<View>(R.id.main_menu).performClick()
        fix(49.71352, 22.01501)
        // The same fix again, after the pane was closed, does not reopen the item.
        assertEquals(null, shownTitle())
    }

    @Test
    fun aFixWhileTheScreenIsStoppedOpensTheItemAndNoneArrivesOnceItIsGone() {
        start()
        screen.pause().stop()
        fix(49.71352, 22.01501)
        // A stopped screen still opens the nearby item.
        assertEquals("Ołtarz", shownTitle())
        screen.destroy()
        fix(50.0, 20.0)
        // After destroy, the last fix stays the current position, so no further fix arrives.
        assertEquals(listOf(49.71352, 22.01501), listOf(currentLat, currentLon))
    }

    @Test
    fun withLocationOffTheGpsDialogShows() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the GPS provider off, a dialog mentioning GPS is expected on screen.
        assertTrue(screen(main).any { "GPS" in it })
    }
}
