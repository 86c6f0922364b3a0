/*
 * Covers the language list and the choice screen it opens. Online, languages come from the
 * database path land. Once shown, they are cached, so a later offline start lists the same rows
 * even after the database has changed. Offline with no cache, the screen shows the no-connection
 * dialog and loads once its confirmation is pressed with a connection back. The choice screen's
 * audio guide button compares a language's version with the version stored under its link to pick
 * MainActivity, Update or Download.
 */
package pl.renbelio.bazylika

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.renbelio.bazylika.data.Preferences
import pl.renbelio.bazylika.download.Download
import pl.renbelio.bazylika.download.Update
import pl.renbelio.bazylika.models.Language

@RunWith(RobolectricTestRunner::class)
class LanguageTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()
    private val polish = Language(1, "Polski", "Przewodnik po polsku", "pl", 3, "pl")
    private val other = Language(2, "Esperanto", "", "eo", 1, "eo")

    private lateinit var screen: ActivityController<LanguageActivity>

    /**
     * Starts the screen, keeps its controller so a test can tear it down, and waits until the
     * adapter holds count rows before turning them into views.
     */
    private fun languages(count: Int = 2): ListView {
        val activity = Robolectric.buildActivity(LanguageActivity::class.java).setup().also { screen = it }.get()
        val list = activity.findViewById<ListView>(R.id.recyclerViewLanguage)
        waitFor("the language list") { list.adapter?.count == count }
        shadowOf(list).populateItems()
        return list
    }

    /**
     * Sums up a row as its visible texts, followed by whether the image view shows a background.
     */
    private fun row(list: ListView, index: Int) = list.getChildAt(index).let { row ->
        listOf(R.id.title, R.id.desc).map { row.findViewById<TextView>(it) }.filter { it.isShown }.map { it.text.toString() } +
            row.findViewById<ImageView>(R.id.image).let { if (it.isShown && it.background != null) "flag" else "no flag" }
    }

    @Test
    fun languagesFromTheDatabaseAreListedAndCachedForOffline() {
        online(true)
        FirebaseDatabase.getInstance().getReference("land").setValue(listOf(polish, other))
        val shown = languages().let { list -> listOf(row(list, 0), row(list, 1)) }
        // Esperanto's empty description hides its desc line, which is why its row has one text
        // fewer.
        assertEquals(listOf(listOf("Polski", "Przewodnik po polsku", "flag"), listOf("Esperanto", "no flag")), shown)
        // Once the screen is gone, a database change to a single language must not reach the
        // cache: the offline start below still expects both original rows.
        screen.pause().stop().destroy()
        FirebaseDatabase.getInstance().getReference("land").setValue(listOf(other))
        ShadowLooper.idleMainLooper()

        online(false)
        val cached = languages()
        // Offline, the rows can come only from the cache, and they must equal those shown online.
        assertEquals(shown, listOf(row(cached, 0), row(cached, 1)))
    }

    @Test
    fun offlineWithoutCacheAsksUntilConnected() {
        val activity = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        waitFor("the no-connection dialog") { app.getString(R.string.isConected) in screen(activity) }
        // Data and connection are both ready before the dialog is confirmed, so the retry finds
        // two languages.
        FirebaseDatabase.getInstance().getReference("land").setValue(listOf(polish, other))
        online(true)
        yes()
        waitFor("the language list") { activity.findViewById<ListView>(R.id.recyclerViewLanguage).adapter?.count == 2 }
    }

    @Test
    fun aLanguageOpensTheChoiceScreenWhichOpensTheGuideByStoredVersion() {
        val english = Language(3, "English", "", "en", 2, "en")
        // Filling the cache directly lets the list show three languages without the database.
        Preferences(app).putLanguageArray(Constants.LANGUAGELISTARRAY, listOf(polish, other, english))
        languages(3).getChildAt(0).performClick()
        val choice = shadowOf(app).nextStartedActivity
        assertEquals(SelectScreenActivity::class.java.name, choice.component!!.className)
        // The choice screen receives the clicked language's id, here Polski's 1.
        assertEquals(1, choice.getIntExtra("id", 0))

        // pl is stored at 3, equal to Polski's 3. en is stored at 1, below English's 2. eo has
        // nothing stored.
        Preferences(app).putInt("pl", 3)
        Preferences(app).putInt("en", 1)
        fun audioGuide(id: Int): Intent {
            // Reuses the list's intent with another id, so each language is opened just as a list
            // click opens it.
            val select = Robolectric.buildActivity(SelectScreenActivity::class.java, Intent(choice).putExtra("id", id)).setup().get()
            select.findViewById<View>(R.id.btnAudioGuide).performClick()
            return shadowOf(select).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, audioGuide(1).component!!.className)
        val update = audioGuide(3)
        assertEquals(listOf(Update::class.java.name, "en", "2"), listOf(update.component!!.className, update.getStringExtra("link"), update.getStringExtra("version")))
        val download = audioGuide(2)
        assertEquals(listOf(Download::class.java.name, "eo", "1"), listOf(download.component!!.className, download.getStringExtra("link"), download.getStringExtra("version")))

        val select = Robolectric.buildActivity(SelectScreenActivity::class.java, choice).setup().get()
        // News leads to the tourist guide and back returns to the language list.
        select.findViewById<View>(R.id.btnNews).performClick()
        assertEquals(TouristGuideActivity::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
        select.findViewById<View>(R.id.back).performClick()
        assertEquals(LanguageActivity::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
    }
}
