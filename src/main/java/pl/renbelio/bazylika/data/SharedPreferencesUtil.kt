/*
 * Extension functions that keep a tour time as epoch milliseconds under TOUR_TIME in the default
 * SharedPreferences. Reading turns the value into a UTC Joda DateTime. Being members of an object,
 * they are called inside with(SharedPreferencesUtil) or after importing the functions.
 */
package pl.renbelio.bazylika.data

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object SharedPreferencesUtil {

    private const val TOUR_TIME = "TOUR_TIME"

    private val TAG: String = this::class.java.simpleName

    fun SharedPreferences.readTourTime(): DateTime {
        // A missing key yields 0, the start of the epoch in UTC.
        val l = getLong(TOUR_TIME, 0L)
        val time = DateTime(l, DateTimeZone.UTC)

        Log.e(TAG, "Readed time:  $time")
        return time
    }

    fun SharedPreferences.writeTourTime(time: Long) {
        // apply writes asynchronously, so the log can run before the value is on disk.
        edit().putLong(TOUR_TIME, time).apply()
        Log.e(TAG, "Saved time:  $time")
    }

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

}
