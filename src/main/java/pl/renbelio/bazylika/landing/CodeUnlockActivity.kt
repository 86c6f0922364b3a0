/*
 * Gates the tour behind a one-time code. If an unlock time less than 24 hours old is stored, the
 * user goes straight to MenuStartActivity; otherwise the code form is shown. A non-blank code is
 * compared against every record under the qrCode node of the Firebase Realtime Database. If a
 * record matches and its used flag is 0, the flag is set to 1, the current time is stored in
 * shared preferences, and the menu opens. That stored time is what isTourUnlocked reads on later
 * launches, so saveTime must run on each unlock for the 24-hour window to start.
 */
package pl.renbelio.bazylika.landing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.joda.time.DateTime
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.data.SharedPreferencesUtil
import pl.renbelio.bazylika.models.QrCode

class CodeUnlockActivity : BaseActivity() {

    /**
     * Reassigned in checkCode, first to the qrCode node and then to the matched code's child,
     * which receives the used flag write.
     */
    private lateinit var database: DatabaseReference
    private lateinit var codeEdit: EditText
    private lateinit var codeBtn: Button
    private lateinit var UnlockBlock: RelativeLayout
    private lateinit var codeBlock: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_unlock)

        // On the unlocked path initUnlock never runs, so the view fields stay uninitialised and
        // must not be touched.
        if (isTourUnlocked()) {
            // go directly to MenuStartActivity
            val TourActivityIntent = Intent(applicationContext, MenuStartActivity::class.java)
            startActivity(TourActivityIntent)
        }else{
            initUnlock()
        }
    }

    private fun initUnlock(){
        codeBlock = findViewById(R.id.codeBlock)
        codeEdit = findViewById(R.id.codeEdit)
        codeBtn = findViewById(R.id.codeBtn)
        UnlockBlock = findViewById(R.id.codeUnlockBlock)
        UnlockBlock.visibility = View.VISIBLE

        // A blank or whitespace-only entry shows a toast instead of querying; the keyboard is
        // hidden in both cases.
        codeBtn.setOnClickListener {
            val qCode = codeEdit.text.toString()
            if (!qCode.isBlank()) {
                checkCode(qCode)
            } else {
                Toast.makeText(this, "Wpisz Kod", Toast.LENGTH_SHORT).show()
            }

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(codeEdit.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

    }

    private fun checkCode(code: String) {
        database = FirebaseDatabase.getInstance().getReference("qrCode")

        database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    try {
                        for (i in snapshot.children) {
                            val currentCode = i.getValue(QrCode::class.java)
                            // A record unlocks only when its qrcode equals the typed text exactly
                            // (case and spaces count) and used is 0; e.g. a matching record with
                            // used 1 leads to nothing.
                            if (currentCode!!.qrcode == code && currentCode.used == 0) {
                                // The write addresses the child keyed by the typed code, so record
                                // keys are expected to equal their qrcode values.
                                database = FirebaseDatabase.getInstance().getReference("qrCode").child(code)
                                database.child("used").setValue(1)
                                saveTime()
                                val TourActivityIntent = Intent(applicationContext, MenuStartActivity::class.java)
                                startActivity(TourActivityIntent)
                            }
                        }
                    } catch (e: Error) {
                        Log.e("Erorr Firebase", "CodeScreenActivity")
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /**
     * True when the stored time is after now minus 24 hours; e.g. saved at 10:00, a launch at
     * 09:59 next day is unlocked, one at 10:01 is not.
     */
    private fun isTourUnlocked(): Boolean {
        val sharedPreferences = SharedPreferencesUtil.defaultPrefs(this)
        return with(SharedPreferencesUtil) { sharedPreferences.readTourTime() }
                .isAfter(DateTime.now().minusHours(DEFAULT_TRIP_TIME))
    }

    private fun saveTime() {
        val sharedPreferences = SharedPreferencesUtil.defaultPrefs(this)
        // Stores epoch milliseconds, compared in isTourUnlocked against DateTime.now(), so both
        // depend on the device clock.
        with(SharedPreferencesUtil) { sharedPreferences.writeTourTime(System.currentTimeMillis()) }
    }

    companion object {
        /**
         * Length of the unlock window in hours, subtracted from now in isTourUnlocked.
         */
        private const val DEFAULT_TRIP_TIME = 24 // hours
    }
}
