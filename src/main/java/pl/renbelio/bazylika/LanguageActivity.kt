/*
 * Shows the list of tour languages, read from Firebase when online or from a copy cached in
 * preferences when offline. On create it asks for storage and location permissions, then checks
 * connectivity. Online, a value listener on the "land" node rebuilds the list on every change,
 * caches it and rebinds the adapter. Offline with no cache, a non-cancellable dialog repeats the
 * check each time it is dismissed.
 */
package pl.renbelio.bazylika

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.ListView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.io.IOException
import pl.renbelio.bazylika.adapter.LanguageAdapter
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.models.Language
import pl.renbelio.bazylika.utils.InternetCheck

@Suppress("DEPRECATION")
class LanguageActivity : BaseActivity() {

    private lateinit var database: DatabaseReference
    private var listener: ValueEventListener? = null
    private lateinit var languageListView: ListView
    /**
     * Filled only from database snapshots; the local list is filled only from the preferences
     * cache.
     */
    var languageArrayFromDatabase: MutableList<Language> = ArrayList()
    var languageArrayFromLocal: MutableList<Language> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)


        languageListView = findViewById(R.id.recyclerViewLanguage)

        isStoragePermission()
        checkLocationPermissions()

        checkInternet()
    }

    private fun checkInternet() {
        InternetCheck {
            try {
                // The callback flag is used as connectivity: false takes the cached path, true
                // goes to the database.
                if (!it) {
                    // The cache exists only after setLanguageList has completed at least one
                    // successful read, so a first offline launch always reaches the dialog.
                    if (preferences!!.has(Constants.LANGUAGELISTARRAY)) {
                        languageArrayFromLocal = preferences!!.getLanguageArray(Constants.LANGUAGELISTARRAY).toMutableList()
                        initAdapter(languageArrayFromLocal)
                    } else {
                        alertInternet()
                    }
                } else {
                    setLanguageList()
                }
            } catch (e: IOException) {
            }
        }
    }

    private fun setLanguageList() {
        try {
            languageArrayFromDatabase = ArrayList()
            // addValueEventListener stays registered until onDestroy, so onDataChange runs on every
            // change to the node and not just once.
            database = FirebaseDatabase.getInstance().getReference("land")
            listener = database.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Clearing first stops repeated callbacks from adding the same languages
                    // twice.
                    languageArrayFromDatabase.clear()
                    // If the node is absent, nothing is cached and the adapter is left as it was.
                    if (dataSnapshot.exists()) {
                        for (l in dataSnapshot.children) {
                            // A child that fails to map throws here, so the cache write and
                            // adapter update below are skipped for that callback.
                            val language = l.getValue(Language::class.java) ?: throw NullPointerException()
                            languageArrayFromDatabase.add(language)

                        }
                        // Writing the whole list here is what feeds the offline branch of
                        // checkInternet on later launches.
                        preferences!!.putLanguageArray(Constants.LANGUAGELISTARRAY, languageArrayFromDatabase)

                        initAdapter(languageArrayFromDatabase)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        } catch (e: IOException) {
        } catch (e: Error) {
        } catch (e: Exception) {
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        listener?.let { database.removeEventListener(it) }
    }

    private fun initAdapter(list: List<Language>) {
        languageListView.adapter =
                LanguageAdapter(applicationContext, R.layout.language_item, list)
    }

    private fun alertInternet() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.isConected))
        builder.setCancelable(false)
        // OK runs checkInternet again, which can show this dialog again until a connection or
        // cache is found.
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
            checkInternet()
        })
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * Returns true in every branch; on API 23 and above without the permission it sends a request
     * with MY_PERMISSIONS_REQUEST and returns at once, without waiting for the answer.
     */
    private fun isStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST)
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true
        }
        return true
    }

    private fun checkLocationPermissions() {

        // Dexter requests fine location. Grant and deny are ignored, and when a rationale is due
        // the request simply continues without showing one.
        Dexter.withActivity(this)
                .withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                }).check()
    }

    companion object {
        private const val MY_PERMISSIONS_REQUEST = 100
    }

}
