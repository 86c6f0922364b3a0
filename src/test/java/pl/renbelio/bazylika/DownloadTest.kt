/*
 * Drives the Download and Update screens under Robolectric against archives served for each test.
 * A successful run is followed from the served zip through unpacking into the external files
 * directory, to the version stored under the link's key, and on to MainActivity with the same
 * link. Failing runs check that nothing is stored and that the screen closes with the
 * no-connection toast. The download helper always passes the version as "4", which is why 4 is the
 * version expected in Preferences.
 */
package pl.renbelio.bazylika

import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.renbelio.bazylika.data.Preferences
import pl.renbelio.bazylika.download.Download
import pl.renbelio.bazylika.download.Update
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds, starts and returns a Download screen for the given link. The version goes in as the
     * string "4", and the success test reads it back from Preferences as the int 4.
     */
    private fun download(link: String) = Robolectric.buildActivity(Download::class.java,
        Intent(app, Download::class.java).putExtra("link", link).putExtra("version", "4")).setup().get()

    @Test
    fun theArchiveIsFetchedUnpackedAndItsVersionStored() {
        serve(mapOf("https://media-host.example/soft/app/bazylika/pl.zip" to zip("Content/Tracks/1.mp3" to "audio")))
        val activity = download("pl")
        // The result is not there right after setup, so the check polls until the screen has
        // started its next activity.
        waitFor("the main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, "pl"), listOf(main.component!!.className, main.getStringExtra("link")))
        // A finished download leaves the progress bar at 100.
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals(4, Preferences(app).getInt("pl"))
        assertEquals("audio", File(app.getExternalFilesDir(null), "pl/Content/Tracks/1.mp3").readText())
    }

    @Test
    fun aFailedDownloadStoresNoVersionAndSaysSoOnLeaving() {
        // Only the pl link has a served body, and it is not a zip, so pl fails on unpacking. The
        // en link has no served body at all, and after the server is shut down de is fetched with
        // nothing listening.
        val server = serve(mapOf("https://media-host.example/soft/app/bazylika/pl.zip" to "not a zip".toByteArray()))
        fun fails(link: String) {
            val activity = download(link)
            waitFor("the screen to close") { activity.isFinishing }
            assertEquals(app.getString(R.string.isConected), ShadowToast.getTextOfLatestToast())
            // A failure leaves no version under the link and never goes on to MainActivity,
            // whatever the cause.
            assertFalse(Preferences(app).has(link))
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        }
        fails("pl")
        fails("en")
        server.shutdown()
        fails("de")
    }

    @Test
    fun updateOffersDownloadOrTheGuide() {
        val intent = Intent(app, Update::class.java).putExtra("link", "pl").putExtra("version", "4")
        val update = Robolectric.buildActivity(Update::class.java, intent).setup().get()
        // OK hands link and version on to Download unchanged, while Cancel skips the download and
        // opens MainActivity with the link.
        update.findViewById<Button>(R.id.updateOk).performClick()
        val download = shadowOf(update).nextStartedActivity
        assertEquals(listOf(Download::class.java.name, "pl", "4"), listOf(download.component!!.className, download.getStringExtra("link"), download.getStringExtra("version")))
        update.findViewById<Button>(R.id.updateCancel).performClick()
        val main = shadowOf(update).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, "pl"), listOf(main.component!!.className, main.getStringExtra("link")))
    }
}
