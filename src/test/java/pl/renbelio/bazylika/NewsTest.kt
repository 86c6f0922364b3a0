/*
 * Runs TouristGuideActivity under Robolectric against the in-process Firebase tree, which is
 * seeded with three posts under "post". While online, only posts whose last Post argument is 1 are
 * listed, and a post's website link opens the browser. The cafe button switches the list to the
 * argument-2 post and swaps the two buttons' colours. Offline, after a later write of a single
 * post, the screen still lists two posts, and the back button leads to SelectScreenActivity.
 */
package pl.renbelio.bazylika

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.renbelio.bazylika.models.Post

@RunWith(RobolectricTestRunner::class)
class NewsTest : AppTest() {

    /**
     * populateItems has the shadow build the adapter's rows as children, so getChildAt can read
     * each row's post_title.
     */
    private fun titles(list: ListView): List<String> {
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.post_title).text.toString() }
    }

    @Test
    fun postsShowByTabAndOpenTheirLinks() {
        online(true)
        FirebaseDatabase.getInstance().getReference("post").setValue(listOf(
            Post(1, "Koncert", "W bazylice", "", "http://news.example/koncert", "2019-05-01", 1),
            Post(2, "Kawiarnia", "Kawa", "", "", "2019-05-02", 2),
            Post(3, "Msza", "", "", "", "", 1)))
        val screen = Robolectric.buildActivity(TouristGuideActivity::class.java).setup()
        val activity = screen.get()
        val list = activity.findViewById<ListView>(R.id.listview_post)
        // Snapshots reach listeners through the main looper, which waitFor keeps idling. A count
        // of 2 means posts 1 and 3, the ones whose last argument is 1.
        waitFor("the posts") { list.adapter?.count == 2 }
        assertEquals(listOf("Koncert", "Msza"), titles(list))

        list.getChildAt(0).findViewById<TextView>(R.id.post_website).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "http://news.example/koncert"), listOf(browser.action, browser.dataString))

        val city = activity.findViewById<Button>(R.id.btnCIT)
        val cafe = activity.findViewById<Button>(R.id.btnCAFE)
        fun background(button: Button) = (button.background as ColorDrawable).color
        val active = activity.resources.getColor(R.color.textColorPrimary)
        val inactive = activity.resources.getColor(R.color.colorGrey600)
        // The city tab starts highlighted and the cafe tab grey.
        assertEquals(listOf(active, inactive), listOf(background(city), background(cafe)))
        cafe.performClick()
        assertEquals(listOf("Kawiarnia"), titles(list))
        assertEquals(listOf(inactive, active), listOf(background(city), background(cafe)))
        activity.onBackPressed()
        screen.pause().stop().destroy()
        // Only one matching post is written here, yet the offline screen below waits for two. The
        // list must therefore come from what the first run kept, not from this tree.
        FirebaseDatabase.getInstance().getReference("post").setValue(listOf(Post(4, "Inny", "", "", "", "", 1)))
        ShadowLooper.idleMainLooper()

        // From here, InternetCheck's connection to google.com throws an IOException.
        online(false)
        val offline = Robolectric.buildActivity(TouristGuideActivity::class.java).setup().get()
        val cached = offline.findViewById<ListView>(R.id.listview_post)
        waitFor("the cached posts") { cached.adapter?.count == 2 }

        offline.findViewById<Button>(R.id.back).performClick()
        assertEquals(SelectScreenActivity::class.java.name, shadowOf(offline).nextStartedActivity.component!!.className)
    }
}
