/*
 * Serves as the app's start menu: it requests storage and location permissions, then keeps
 * retrying until it is online and a route archive has been downloaded, extracted and parsed. The
 * flow is checkInternet, then a Retrofit download, then an AsyncTask that writes and unzips the
 * archive, then setRouteList and setCoordinateLists, which store routes and per-route tracks in
 * preferences. The shared hasRouteList flag is set only when that chain finishes, and both buttons
 * depend on it. Connection failures and parse or read errors lead back to checkInternet, so the
 * cycle repeats until it succeeds.
 */
package pl.renbelio.bazylika.landing

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.Button

import com.crashlytics.android.Crashlytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.fabric.sdk.android.Fabric

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile

import okhttp3.ResponseBody

import org.json.JSONArray

import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.download.Download
import pl.renbelio.bazylika.models.Language
import pl.renbelio.bazylika.models.Track
import pl.renbelio.bazylika.utils.DownloadApi
import pl.renbelio.bazylika.utils.InternetCheck

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MenuStartActivity:BaseActivity() {

    /**
     * Assigned in setupView, which onCreate calls before the click listeners touch these buttons.
     */
    private lateinit var startBtn: Button
    private lateinit var infoBtn: Button
    private var routeBtn: Button? = null
    private var langBtn: Button? = null
    private var appBtn: Button? = null


    companion object {
        private const val MY_PERMISSIONS_REQUEST = 100
        /**
         * Held in the companion, so it is shared by every instance of this activity for the life
         * of the process. Only setCoordinateLists sets it to true.
         */
        private var hasRouteList = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        setupView()
        startBtn.setOnClickListener{
            // Until the route data is in place, a tap restarts the download cycle instead of
            // opening the next screen.
            if (hasRouteList) {
                val intent = Intent(this, UserSelectRoute::class.java)
                startActivity(intent)
            }
            else {
                checkInternet()
            }
        }

        infoBtn.setOnClickListener{
            if (hasRouteList) {
                val intent = Intent(this, MenuInfoActivity::class.java)
                startActivity(intent)
            }
            else {
                checkInternet()
            }
        }
        // The storage request comes before the first download attempt, but it does not wait for
        // the user's answer.
        isStoragePermission()
        checkLocationPermissions()
        checkInternet()
    }

    internal fun checkInternet() {
        // When there is no connection, a dialog appears whose button calls back here, so the check
        // repeats until the device is online.
        InternetCheck { internet ->
            if (!internet) {
                showConnectionDialog()
            }
            else {
                try {
                    if (isStoragePermission())
                        downloadFileJson(Constants.ZIP_URL)
                    else
                        checkInternet()
                }catch (e: IOException){
                }
            }
        }
    }


    private fun showConnectionDialog() {
        val builder = AlertDialog.Builder(this@MenuStartActivity)
        builder.setMessage(getString(R.string.isConected))
        // The dialog cannot be cancelled, so the user can only retry.
        builder.setCancelable(false)
        builder.setPositiveButton("Ok"){
            _,_->checkInternet()
        }
        val dialog = builder.create()
        dialog.show()
    }


    private fun downloadFileJson(url: String) {

        // The request itself is built from the url argument passed to DownloadApi, and enqueue
        // runs it asynchronously.
        val retrofit = Retrofit.Builder()
                .baseUrl("https://guide.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val downloadService = retrofit.create(DownloadApi::class.java)
        val call = downloadService.downloadFileWithDynamicUrlSync(url)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                try {
                    if (response!= null && response.isSuccessful) {
                        // Retrofit on Android delivers this callback on the main thread, so
                        // writing, unzipping and JSON parsing are moved to a background task.
                        // setRouteList, and any checkInternet it triggers, also run there.
                        object : AsyncTask<Void, Void, Void>() {

                            override fun doInBackground(vararg voids: Void?): Void? {
                                val writtenToDisk = writeResponseBodyToDisk(response.body())
                                if (writtenToDisk){
                                    var nazwapliku: String = response.raw().request().url().toString()
                                    // Keeps the URL's last path segment, for example
                                    // ".../data/Maps.zip" becomes "Maps.zip", and deletes a file
                                    // of that name from the external files folder after a
                                    // successful extraction.
                                    nazwapliku= nazwapliku.substring(nazwapliku.lastIndexOf('/')+1,nazwapliku.length)
                                    val zipFile = File(applicationContext.getExternalFilesDir(null).toString() + File.separator + nazwapliku)
                                    zipFile.delete()
                                    setRouteList()
                                }
                                else {
                                    checkInternet()
                                }
                                return null
                            }
                        }.execute()
                    }
                    // This line logs even when the response was not successful; in that case
                    // nothing else happens.
                    Log.d("onResponse", "Response came from server")
                } catch (e: IOException) {
                    Log.d("onResponse", "There is an error")
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // A transport failure is only logged and does not start a retry.
                Log.d("onFailure", t.toString())

            }
        })
    }


    /**
     * Streams the body into Constants.MAPS_ZIP_FILE in 4096-byte chunks, logging progress against
     * contentLength, which OkHttp reports as -1 when the size is unknown. The result is whatever
     * unzip returns, and an IOException gives false.
     */
    internal fun writeResponseBodyToDisk(body: ResponseBody?): Boolean {
        try {
            val zipFile = File(applicationContext.getExternalFilesDir(null).toString() + File.separator + Constants.MAPS_ZIP_FILE)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val buffer = ByteArray(4096)
                val fileSize = body?.contentLength()
                var fileSizeDownloaded: Long = 0
                inputStream = body?.byteStream()
                outputStream = FileOutputStream(zipFile)
                while (true) {
                    val read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                    Log.d("writeResponseBodyToDisk", "file download: $fileSizeDownloaded of $fileSize")
                }
                // Flushes so that ZipFile, which reopens the file by path, sees every byte while
                // the stream is still open.
                outputStream.flush()
                return zipFile.unzip()
            } catch (e: IOException) {
                return false
            } finally {
                if (inputStream != null) {
                    inputStream.close()
                }
                if (outputStream != null) {
                    outputStream.close()
                }
            }
        } catch (e: IOException) {
            return false
        }
    }

    // Without a given root, extracts into a folder next to the archive, named after it
    @Throws(IOException::class)
    private fun File.unzip(unzipLocationRoot: File? = null): Boolean {
        val rootFolder = unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
        if (!rootFolder.exists()) {
            rootFolder.mkdirs()
        }
        // The trailing separator stops a sibling such as "/x/Maps2" from passing as inside
        // "/x/Maps". For example, an entry "../a.json" resolves to "/x/a.json", fails the check,
        // and aborts extraction with an IOException.
        val rootCanonicalPath = rootFolder.canonicalPath + File.separator
        // The sequence is lazy, so each entry is checked, given its parent folders and copied
        // before the next one is read. Entries written before a rejected entry stay on disk.
        ZipFile(this).use { zip ->
            zip
                    .entries()
                    .asSequence()
                    .map {
                        val outputFile = File(rootFolder.absolutePath + File.separator + it.name)
                        if (!outputFile.canonicalPath.startsWith(rootCanonicalPath)) {
                            throw IOException("Zip entry outside of target folder: " + it.name)
                        }
                        Download.ZipIO(it, outputFile)
                    }
                    .map {
                        // Folders appear only as parents of files. Directory entries are dropped
                        // by the filter below, so an empty directory entry creates no folder.
                        it.output.parentFile?.run {
                            if (!exists()) {
                                mkdirs()
                            }
                        }
                        it
                    }
                    .filter { !it.entry.isDirectory }
                    .forEach { (entry, output) ->
                        zip.getInputStream(entry).use { input ->
                            output.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
        }
        // Reached only if no entry threw.
        return true
    }
    @SuppressLint("LogNotTimber")
    internal fun setRouteList() {
        // Parses an array of route objects. id, name, version and folder are required; optString
        // gives "" for a missing description or image.
        try {
            val routeMapFile = File(getExternalFilesDir(null).toString() + File.separator + Constants.ROUTES_FILE)
            val jsonString =  FileInputStream(routeMapFile).bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(jsonString)
            // setCoordinateLists reads this count to decide how many map files to load.
            preferences.putInt(Constants.ROUTECOUNT, jsonArray.length())
            var routeList = mutableListOf<Language>()
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val route = Language(json.getInt("id"), json.getString("name"), json.optString("description"),
                        json.optString("image"), json.getInt("version"), json.getString("folder"))

                routeList.add(route)
            }
            // Fills the list with placeholders and then puts each route at index id-1. For
            // example, ids 2,1,3 land at positions 1,0,2. The ids must be exactly 1..n. An id
            // outside that range throws and restarts the cycle, and a duplicate leaves a
            // placeholder Language in the list.
            var routeListSorted = mutableListOf<Language>()

            for (i in routeList) {
                routeListSorted.add(Language())
            }
            for (i in routeList) {
                routeListSorted.set(i.id - 1, i)
            }
            preferences.putLanguageArray(Constants.ROUTESLIST, routeListSorted)
            setCoordinateLists()
        }
        catch (mapEx: IOException) { Log.e("setRouteList()", mapEx.toString())
            checkInternet()}
        catch (mapEx: Error) { Log.e("setRouteList()", mapEx.toString())
            checkInternet()}
        catch (mapEx: Exception) { Log.e("setRouteList()", mapEx.toString())
            checkInternet()}
    }

    @SuppressLint("LogNotTimber")
    private fun setCoordinateLists() {
        try {
            val routeCount = preferences.getInt(Constants.ROUTECOUNT)
            // For each route id from 1 to the stored count it reads, for example, for id 2,
            // ".../Maps/Maps/2_Map.json", and stores the result under the key "2_route".
            for (mapId in 1..routeCount) {
                Log.d("Maps file: ", mapId.toString())
                val coordsMapFile = File(getExternalFilesDir(null).toString() + File.separator + "Maps" + File.separator + "Maps" + File.separator + mapId + "_Map.json")
                val jsonString = FileInputStream(coordsMapFile).bufferedReader().use { it.readText() }
                var coordsList = mutableListOf<Track>()
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val coordinate = Track()
                    // id and radius are stored in the file as strings and converted here. The
                    // longitude key is read as "longtitude", the spelling this code expects in the
                    // file.
                    coordinate.id = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"))
                    Log.d("Maps file id: ", i.toString())
                    coordinate.name = jsonArray.getJSONObject(i).getString("name")
                    coordinate.description = jsonArray.getJSONObject(i).getString("description")
                    coordinate.latitude = jsonArray.getJSONObject(i).getDouble("latitude")
                    coordinate.longitude = jsonArray.getJSONObject(i).getDouble("longtitude")
                    coordinate.radius = jsonArray.getJSONObject(i).getString("radius").toInt()
                    // Each track starts enabled and not playing; isMap comes from the file.
                    coordinate.isEnabled = true
                    coordinate.isMap = jsonArray.getJSONObject(i).getBoolean("isMap")
                    coordinate.isPlaying = false
                    coordsList.add(coordinate)
                }

                // Uses the same id-1 placement as the route list, so track ids must be exactly
                // 1..n for each file.
                var coordsListSorted = mutableListOf<Track>()

                for (coord in coordsList) {
                    coordsListSorted.add(Track())
                }
                for (coord in coordsList) {
                    coordsListSorted.set(coord.id - 1, coord)
                }
                preferences.putMap("${mapId}_route", coordsListSorted)
            }
            // An exception in any file skips this line, so the flag stays false. With a route
            // count of 0 the loop does nothing and the check looks for "0_route".
            if (preferences.has("${routeCount}_route"))
             hasRouteList = true
        } catch (mapEx: IOException) { Log.e("setCoordinateLists()", mapEx.toString())
            checkInternet()}
        catch (mapEx: Error) { Log.e("setCoordinateLists()", mapEx.toString())
            checkInternet()}
        catch (mapEx: Exception) { Log.e("setCoordinateLists()", mapEx.toString())
            checkInternet()}
    }

    private fun setupView() {
        startBtn = findViewById(R.id.StartBtn)
        infoBtn = findViewById(R.id.AppInfoBtn)
        // Starts Crashlytics through Fabric when the view is first set up.
        Fabric.with(this, Crashlytics())
    }

    private fun isStoragePermission(): Boolean {
        // Below API 23 this permission is granted at install time. On newer versions the request
        // is asynchronous, and the method returns true in every case, so callers go ahead without
        // waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Request Permission
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST)
            }
        }
        return true
    }

    private fun checkLocationPermissions(){
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        // Continues the request without showing a rationale. Both the granted and
                        // denied results are ignored.
                        token?.continuePermissionRequest()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {

                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {

                    }

                }).check()
    }
    /**
     * Back presses are ignored, so this screen cannot be left with the back button.
     */
    override fun onBackPressed() {
        return
    }
}
