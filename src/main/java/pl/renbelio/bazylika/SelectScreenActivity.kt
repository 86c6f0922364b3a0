/*
 * Lets the user choose between the audio guide and the news screen for the chosen language. The
 * language position comes in the "id" extra and is saved under LANGID. When the activity opens
 * without extras, the position is read back from LANGID. Choosing the audio guide compares the
 * language's version with the one stored under its folder key, then opens the main screen, an
 * update or a first download. Both back paths return to language selection.
 */
package pl.renbelio.bazylika

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.download.Download
import pl.renbelio.bazylika.download.Update
import pl.renbelio.bazylika.models.Language

class SelectScreenActivity : BaseActivity() {

    private var langPosition: Int = 0
    private lateinit var back: RelativeLayout
    var languageArray: List<Language> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)

        languageArray = preferences!!.getLanguageArray(Constants.LANGUAGELISTARRAY)
        back = findViewById(R.id.back)

        val extras = intent.extras
        if (extras != null) {
            // Any extras bundle takes this branch; if "id" is missing, getInt returns 0.
            langPosition = extras.getInt("id")
            preferences!!.putInt(Constants.LANGID, langPosition)
        } else {
            langPosition = preferences!!.getInt(Constants.LANGID)
        }

        findViewById<LinearLayout>(R.id.btnAudioGuide).setOnClickListener { checkVersion(langPosition) }
        findViewById<LinearLayout>(R.id.btnNews).setOnClickListener { openPostActivity() }
        back.setOnClickListener {
            val intent = Intent(this@SelectScreenActivity, LanguageActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun checkVersion(position: Int) {

        // The position is also saved under USERROUTE before the version check.
        preferences!!.putInt(Constants.USERROUTE, position)
        for (language in languageArray) {
            // The position is matched against language.id, not the list index; if no id matches,
            // nothing opens.
            if (language.id == position) {

                // The folder serves both as the content folder and as the preference key holding
                // the installed version.
                preferences!!.putString(Constants.CONTENT_FOLDER, language.folder)
                // Example: stored 3 and server 3 opens main; server 4 opens Update; no stored key
                // opens Download; stored 5 with server 4 matches no branch, so nothing opens.
                if (preferences!!.has(language.folder!!) && language.version == preferences!!.getInt(language.folder!!)) {
                    openMainActivity()
                } else if (preferences!!.has(language.folder!!) && language.version > preferences!!.getInt(language.folder!!)) {

                    val update = Intent(this@SelectScreenActivity, Update::class.java)
                    update.putExtra("link", language.folder)
                    // Download and Update both receive the folder as "link" and the version as a
                    // string.
                    update.putExtra("version", language.version!!.toString())
                    startActivity(update)

                } else if (!preferences!!.has(language.folder!!)) {
                    val download = Intent(this@SelectScreenActivity, Download::class.java)


                    download.putExtra("link", language.folder)
                    download.putExtra("version", language.version!!.toString())
                    startActivity(download)
                }
            }
        }

    }

    private fun openPostActivity() {
        val intent = Intent(this@SelectScreenActivity, TouristGuideActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen, so back from the news screen does not return here.
        finish()
    }

    private fun openMainActivity() {
        val intent = Intent(this@SelectScreenActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        startActivity(Intent(this, LanguageActivity::class.java))
        finish()
    }
}
