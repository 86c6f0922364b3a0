/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: one in-process tree of values shared by the whole app, with only the
 * members the app calls. Nodes are addressed by slash paths; values are stored as maps of children
 * (lists as maps keyed "0", "1", ..., objects through Gson) and leaves. Listeners get the node's
 * snapshot on the main thread when they are added and after every change on, above or below
 * their node, until they are removed or the app goes away. There is no server: the tree starts empty.
 */
package com.google.firebase.database

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class FirebaseDatabase private constructor(private val app: Any?) {

    internal val root = mutableMapOf<String, Any?>()
    internal val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun valueAt(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun set(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? MutableMap<String, Any?> ?: mutableMapOf<String, Any?>().also { node[key] = it }
        }
        val tree = toTree(value)
        if (tree == null) node.remove(path.last()) else node[path.last()] = tree
        listeners.filter { (at, _) -> at.take(path.size) == path || path.take(at.size) == at }
            .forEach { (at, listener) -> deliver(at, listener) }
    }

    internal fun deliver(path: List<String>, listener: ValueEventListener) {
        mainThread.post { listener.onDataChange(DataSnapshot(valueAt(path))) }
    }

    private fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associateTo(mutableMapOf<String, Any?>()) { it.key.toString() to toTree(it.value) }
        is Iterable<*> -> value.withIndex().associateTo(mutableMapOf<String, Any?>()) { it.index.toString() to toTree(it.value) }
        else -> toTree(gson.fromJson<Map<String, Any?>>(gson.toJson(value), object : TypeToken<Map<String, Any?>>() {}.type))
    }

    companion object {
        internal val gson = Gson()
        private var instance: FirebaseDatabase? = null

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** One tree for each run of the app: a new Application starts a new, empty one. */
        @JvmStatic
        fun getInstance(): FirebaseDatabase {
            val app = ActivityThread.currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseDatabase(app).also { instance = it }
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {

    fun child(path: String) = DatabaseReference(db, this.path + FirebaseDatabase.split(path))

    fun setValue(value: Any?) = db.set(path, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listeners.add(path to listener)
        db.deliver(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.listeners.removeAll { it.second === listener }
    }
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError

class DataSnapshot internal constructor(private val value: Any?) {

    fun exists() = value != null

    /** Children in Firebase's key order: whole-number keys by value first, then the rest by text. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().entries
            .sortedWith(compareBy({ it.key.toString().toIntOrNull() == null }, { it.key.toString().toIntOrNull() }, { it.key.toString() }))
            .map { DataSnapshot(it.value) }

    fun <T> getValue(type: Class<T>): T? =
        if (value == null) null else FirebaseDatabase.gson.fromJson(FirebaseDatabase.gson.toJsonTree(value), type)
}
