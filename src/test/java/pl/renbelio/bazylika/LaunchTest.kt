/*
 * Asks the package manager for every MAIN/LAUNCHER activity of the app, starts each one with the
 * intent a launcher would send, and records what its first screen shows. Exactly two entries are
 * expected: the language list and the code unlock screen. The language screen is polled until the
 * no-connection text appears, which its assertion then requires.
 */
package pl.renbelio.bazylika

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.renbelio.bazylika.landing.CodeUnlockActivity

/**
 * The app's start: each MAIN/LAUNCHER activity of the manifest, resolved and started as Android
 * starts it, prints what its first screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun eachLauncherShowsItsFirstScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val shown = app.packageManager.queryIntentActivities(launch, 0).associate { info ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.activityInfo.name) as Class<Activity>
            // A copy of the launch intent aimed at this activity, so the screen sees the same
            // action and category a launcher gives.
            val activity = Robolectric.buildActivity(type, Intent(launch).setClassName(app, info.activityInfo.name)).setup().get()
            val title = app.getString(R.string.isConected)
            if (activity is LanguageActivity) waitFor("the language list or the no-connection dialog") { title in screen(activity) }
            println("${info.activityInfo.name} shows: ${screen(activity)}")
            info.activityInfo.name to screen(activity)
        }
        assertEquals(setOf(LanguageActivity::class.java.name, CodeUnlockActivity::class.java.name), shown.keys)
        assertTrue(app.getString(R.string.isConected) in shown.getValue(LanguageActivity::class.java.name))
        // The unlock screen shows only its label and button text at start.
        assertEquals(listOf("Kod", "OK"), shown.getValue(CodeUnlockActivity::class.java.name))
    }
}
