/*
 * Runs a one-shot connectivity check off the main thread and passes true to the callback only when
 * a fixed URL answers HTTP 200; any IOException yields false.
 */
package pl.renbelio.bazylika.utils

import android.os.AsyncTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class InternetCheck(private val onInternetChecked: (Boolean) -> Unit) : AsyncTask<Void, Void, Boolean>() {

    init {
        // Constructing the object starts the check, and an AsyncTask can execute only once, so
        // each instance checks once.
        execute()
    }

    override fun doInBackground(vararg voids: Void): Boolean {
        try {
            val mURL = URL("https://google.com")
            val urlc = mURL.openConnection() as HttpURLConnection
            urlc.connectTimeout = 10000
            urlc.connect()
            return (urlc.responseCode == 200).also { urlc.disconnect() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false

    }

    override fun onPostExecute(internet: Boolean) {
        onInternetChecked(internet)
    }


}
