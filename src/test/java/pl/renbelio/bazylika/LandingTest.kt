/*
 * Covers the screens a user passes before a route plays: the code unlock screen, the start menu
 * that fetches the maps archive, the info menu and the route chooser. The start menu test serves a
 * zip holding Routes.json and one Map.json per route id. It waits until the routes and their
 * points are in Preferences and the private static flag is set, and only then presses Start. The
 * route chooser reads the stored route list and picks MainActivity, Update or Download by
 * comparing each route's version with the version stored under its folder.
 */
package pl.renbelio.bazylika

import android.content.Intent
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pl.renbelio.bazylika.data.Preferences
import pl.renbelio.bazylika.download.Download
import pl.renbelio.bazylika.download.Update
import pl.renbelio.bazylika.landing.CodeUnlockActivity
import pl.renbelio.bazylika.landing.MenuInfoActivity
import pl.renbelio.bazylika.landing.MenuStartActivity
import pl.renbelio.bazylika.landing.UserSelectRoute
import pl.renbelio.bazylika.models.Language

@RunWith(RobolectricTestRunner::class)
class LandingTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(app)

    @Test
    fun aCodeTheDatabaseDoesNotHoldLeavesTheTourLocked() {
        val activity = Robolectric.buildActivity(CodeUnlockActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.codeBtn)
        // With the field empty, the click only raises the prompt toast.
        button.performClick()
        assertEquals("Wpisz Kod", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.codeEdit).setText("TOUR-1")
        button.performClick()
        // The lookup answers on the main looper, so the looper is drained before checking that no
        // activity was started and the unlock block still shows.
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.findViewById<View>(R.id.codeUnlockBlock).isShown)
    }

    @Test
    fun theMapsArchiveGivesTheRoutesAndTheirPoints() {
        online(true)
        // One point template filled with the same number for id and name. The id and radius are
        // quoted strings while the coordinates are numbers, so the parser has to accept both
        // forms.
        val point = """{"id": "%d", "name": "Punkt %d", "description": "", "latitude": 49.7, "longtitude": 22.0, "radius": "20", "isMap": true}"""
        // Routes arrive as route 2 then route 1, and 1_Map.json lists point 2 before point 1. The
        // assertions below expect route 1 and point 1 first, so both lists are reordered before
        // storing.
        serve(mapOf("https://guide.example/" to zip(
            "Maps/Routes.json" to """[{"id": 2, "name": "Ogród", "description": "", "version": 1, "folder": "garden", "image": ""},
                {"id": 1, "name": "Bazylika", "description": "Wnętrze", "version": 2, "folder": "basilica", "image": "pl"}]""",
            "Maps/1_Map.json" to "[${point.format(2, 2)}, ${point.format(1, 1)}]",
            "Maps/2_Map.json" to "[${point.format(1, 1)}]")))
        val activity = Robolectric.buildActivity(MenuStartActivity::class.java).setup().get()
        // The flag that lets Start lead on is set just after the last route is stored.
        val ready = MenuStartActivity::class.java.getDeclaredField("hasRouteList").apply { isAccessible = true }
        // Polls for both the last route's points and the flag, since neither alone shows the load
        // has finished.
        waitFor("the routes") { preferences.has("2_route") && ready.getBoolean(null) }
        assertEquals(listOf("Bazylika", "Ogród"), preferences.getLanguageArray(Constants.ROUTESLIST).map { it.name })
        assertEquals(listOf("basilica", "garden"), preferences.getLanguageArray(Constants.ROUTESLIST).map { it.folder })
        // Each route's points are stored under the key made from its id and _route.
        assertEquals(listOf("Punkt 1", "Punkt 2"), preferences.getMap("1_route").map { it.name })

        activity.findViewById<Button>(R.id.StartBtn).performClick()
        assertEquals(UserSelectRoute::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.AppInfoBtn).performClick()
        assertEquals(MenuInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineTheStartMenuAsksForAConnection() {
        val activity = Robolectric.buildActivity(MenuStartActivity::class.java).setup().get()
        // Without online(true) the start menu cannot fetch, and its dialog text is expected among
        // what the screen shows.
        waitFor("the no-connection dialog") { app.getString(R.string.isConected) in screen(activity) }
    }

    @Test
    fun theInfoMenuOpensItsDrawerAndLeadsOn() {
        val activity = Robolectric.buildActivity(MenuInfoActivity::class.java).setup().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<View>(R.id.rl_menu)
        menu.performClick()
        // Called between click and check so the drawer animation can run to its end.
        frames(activity)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        menu.performClick()
        frames(activity)
        // isDrawerVisible is checked rather than isDrawerOpen, so a drawer still sliding shut also
        // fails.
        assertFalse(drawer.isDrawerVisible(Gravity.START))

        // Clicks a view and returns the activity intent it started, or null if none was started.
        fun opens(id: Int) = activity.findViewById<View>(id).performClick().let { shadowOf(activity).nextStartedActivity }
        assertEquals(MenuStartActivity::class.java.name, opens(R.id.back).component!!.className)
        assertEquals(UserSelectRoute::class.java.name, opens(R.id.startBtn).component!!.className)
        // The renbelio view leaves the app through a VIEW intent instead of opening one of its
        // screens.
        assertEquals(listOf(Intent.ACTION_VIEW, "http://tours.example"), opens(R.id.renbelio).let { listOf(it.action, it.dataString) })
    }

    @Test
    fun aChosenRouteOpensTheGuideByStoredVersion() {
        // Three routes are set up. basilica is stored at 2, equal to its route version 2. garden
        // is stored at 0, below its version 1. tower has nothing stored.
        preferences.putLanguageArray(Constants.ROUTESLIST, listOf(
            Language(1, "Bazylika", "Wnętrze", "", 2, "basilica"), Language(2, "Ogród", "", "", 1, "garden"),
            Language(3, "Wieża", "", "", 1, "tower")))
        preferences.putInt("basilica", 2)
        preferences.putInt("garden", 0)
        // Each call builds a fresh chooser, clicks row index, confirms the dialog and returns the
        // started intent. It also checks that the chosen route's id and folder were stored.
        fun choose(index: Int): Intent {
            val activity = Robolectric.buildActivity(UserSelectRoute::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.routeRecyclerView)
            // The list is measured and laid out by hand so that getChildAt finds real rows.
            list.measure(0, 0)
            list.layout(0, 0, 480, 800)
            val row = list.getChildAt(index)
            if (index == 0) {
                val texts = listOf(R.id.name, R.id.description1).map { row.findViewById<TextView>(it) }.filter { it.isShown }.map { it.text }
                assertEquals(listOf("Bazylika", "Wnętrze"), texts)
                // Ogród's empty description hides its description line instead of showing it
                // blank.
                assertFalse(list.getChildAt(1).findViewById<View>(R.id.description1).isShown)
            }
            row.performClick()
            yes()
            // Ids run 1 to 3 in list order, so row index i stores route id i + 1, along with that
            // route's folder.
            assertEquals(listOf(index + 1, listOf("basilica", "garden", "tower")[index]),
                listOf(preferences.getInt(Constants.USERROUTE), preferences.getString(Constants.CONTENT_FOLDER)))
            return shadowOf(activity).nextStartedActivity
        }
        // A matching stored version opens MainActivity. A lower one opens Update with the route's
        // version, and a missing one opens Download with it.
        assertEquals(MainActivity::class.java.name, choose(0).component!!.className)
        assertEquals(listOf(Update::class.java.name, "garden", "1"), choose(1).let { listOf(it.component!!.className, it.getStringExtra("link"), it.getStringExtra("version")) })
        assertEquals(listOf(Download::class.java.name, "tower", "1"), choose(2).let { listOf(it.component!!.className, it.getStringExtra("link"), it.getStringExtra("version")) })

        val activity = Robolectric.buildActivity(UserSelectRoute::class.java).setup().get()
        // Close also asks for confirmation, then returns to the start menu.
        activity.findViewById<Button>(R.id.closeBtn).performClick()
        yes()
        assertEquals(MenuStartActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
