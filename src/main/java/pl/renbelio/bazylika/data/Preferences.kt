/*
 * Wraps the default SharedPreferences with typed getters and setters. Getters fall back to an
 * empty string, false or 0 when no default is given. Strings are trimmed both when written and
 * when read. Lists of Track, Language, Post and Item are stored as Gson JSON strings and rebuilt
 * through TypeTokens. Scalar writes use apply, which is asynchronous, while list writes use
 * commit.
 */
package pl.renbelio.bazylika.data

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pl.renbelio.bazylika.models.Item
import pl.renbelio.bazylika.models.Language
import pl.renbelio.bazylika.models.Post
import pl.renbelio.bazylika.models.Track

class Preferences(context: Context) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val TOUR_TIME = "TOUR_TIME"

    private val TAG: String = this.javaClass.simpleName

    /**
     * Trimming on read means whitespace around a stored value never reaches the caller.
     */
    fun getString(name: String): String = preferences.getString(name, "")!!.trim()

    /**
     * The default goes through toString, so getString("x", 5) with "x" absent returns "5".
     */
    fun <T> getString(name: String, def: T): String = preferences.getString(name, toString(def))!!.trim()

    fun getBoolean(name: String): Boolean = preferences.getBoolean(name, false)

    fun getBoolean(name: String, def: Boolean): Boolean = preferences.getBoolean(name, def)

    fun getInt(name: String): Int = preferences.getInt(name, 0)

    fun getInt(name: String, def: Int): Int = preferences.getInt(name, def)

    fun getLong(name: String): Long = preferences.getLong(name, 0.toLong())

    fun getLong(name: String, def: Long): Long = preferences.getLong(name, def)

    /**
     * Stores any value as text, so putString("n", 42) stores "42" and " a " becomes "a". Because T
     * may be nullable, null reaches Kotlin's Any?.toString and is stored as "null".
     */
    fun <T> putString(name: String, value: T) = preferences.edit().putString(name, toString(value)).apply()

    private fun <T> toString(value: T): String {
        return if (value is String) {
            value.trim()
        } else {
            value.toString()
        }
    }

    fun putBoolean(name: String, value: Boolean) = preferences.edit().putBoolean(name, value).apply()

    fun putInt(name: String, value: Int) = preferences.edit().putInt(name, value).apply()

    fun putLong(name: String, value: Long) {
        preferences.edit().putLong(name, value).apply()
    }

    fun putMap(name: String, callLog: List<Track>) {
        val prefsEditor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(callLog)
        prefsEditor.putString(name, json)
        // commit writes to disk synchronously on the calling thread and returns a success flag,
        // which is ignored here.
        prefsEditor.commit()
    }

    fun getMap(name: String): List<Track> {
        var obj: List<Track>
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        // An absent key and a stored empty string both produce a new empty list.
        if (json.isEmpty()) {
            obj = ArrayList()
        } else {
            // The anonymous TypeToken subclass keeps the List<Track> element type at runtime, so
            // Gson builds Track objects rather than maps.
            val type = object : TypeToken<List<Track>>() {

            }.type
            // Gson throws JsonSyntaxException if the stored text is not valid JSON for this type.
            obj = gson.fromJson<List<Track>>(json, type)
        }
        return obj
    }

    fun putLanguageArray(name: String, callLog: List<Language>) {
        val prefsEditor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(callLog)
        prefsEditor.putString(name, json)
        prefsEditor.commit()
    }

    fun getLanguageArray(name: String): List<Language> {
        var obj: List<Language>
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        if (json.isEmpty()) {
            obj = ArrayList()
        } else {
            val type = object : TypeToken<List<Language>>() {

            }.type
            obj = gson.fromJson<List<Language>>(json, type)
        }
        return obj
    }

    fun putPostArray(name: String, callLog: List<Post>) {
        val prefsEditor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(callLog)
        prefsEditor.putString(name, json)
        prefsEditor.commit()
    }

    fun getPostArray(name: String): List<Post> {
        var obj: List<Post>
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        if (json.isEmpty()) {
            obj = ArrayList()
        } else {
            val type = object : TypeToken<List<Post>>() {

            }.type
            obj = gson.fromJson<List<Post>>(json, type)
        }
        return obj
    }

    fun putItemArray(name: String, callLog: List<Item>) {
        val prefsEditor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(callLog)
        prefsEditor.putString(name, json)
        prefsEditor.commit()
    }

    /**
     * Same scheme as getMap, but with Item as the element type.
     */
    fun getItemArray(name: String): List<Item> {
        var obj: List<Item>
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        if (json.isEmpty()) {
            obj = ArrayList()
        } else {
            val type = object : TypeToken<List<Item>>() {

            }.type
            obj = gson.fromJson<List<Item>>(json, type)
        }
        return obj
    }

    fun has(name: String): Boolean = preferences.contains(name)

    fun remove(name: String) {
        // The edit is skipped when the key is absent.
        if (has(name)) {
            preferences.edit().remove(name).apply()
        }
    }

    fun clear() {
        // Every key in the default preferences file is removed, including the TOUR_TIME entry
        // written by SharedPreferencesUtil.
        preferences.edit().clear().apply()
    }


    // All entries sorted by key length, then alphabetically by key
    fun getAllSorted(): List<Pair<String, *>> {
        // Equal-length keys fall back to string order, so "aa", "b" and "a" come out as "a", "b",
        // "aa".
        return preferences.all
            .toSortedMap(compareBy<String> { it.length }.thenBy { it })
            .toList()
    }
}
