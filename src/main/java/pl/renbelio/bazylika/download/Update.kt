/*
 * Asks whether to fetch an update. OK passes the "link" and "version" extras on to Download, and
 * Cancel passes only "link" to MainActivity. Neither button finishes this screen, and Back does
 * nothing, so the user has to pick one of the two buttons.
 */
package pl.renbelio.bazylika.download

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import pl.renbelio.bazylika.MainActivity
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseActivity

class Update : BaseActivity() {

    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_activity)

        btnOk = findViewById<Button>(R.id.updateOk)
        btnCancel = findViewById<Button>(R.id.updateCancel)
        // These extras are only relayed; this screen does not interpret them.
        val link: String = intent.getStringExtra("link")
        val version: String = intent.getStringExtra("version")

        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Download reads both extras in onCreate and starts the transfer at once.
                val intent = Intent(this@Update, Download::class.java)
                intent.putExtra("link", link)
                intent.putExtra("version", version)
                startActivity(intent)
            }
        })

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Cancelling skips the download, so MainActivity keeps whatever content already
                // exists for this link.
                val intent = Intent(this@Update, MainActivity::class.java)
                intent.putExtra("link", link)
                startActivity(intent)
            }
        })
    }

    /**
     * The empty override disables Back, leaving the two buttons as the only way out.
     */
    override fun onBackPressed() {

    }

}
