/*
 * Shows a list of posts filtered by type, with two buttons switching between type 1 and type 2. On
 * start it checks connectivity. When online, it subscribes to the Firebase "post" node, caches
 * each snapshot in preferences under "PostListArray" and refreshes the list. When offline, it
 * falls back to that cache or shows a blocking dialog. postArrayFromLocal is the shared source
 * that initPostAdapter filters whenever a tab is picked or data arrives, and leaving always opens
 * SelectScreenActivity.
 */
package pl.renbelio.bazylika

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException

import pl.renbelio.bazylika.adapter.PostAdapter
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.models.Post
import pl.renbelio.bazylika.utils.InternetCheck

class TouristGuideActivity : BaseActivity() {

    var postArrayFromDatabase: MutableList<Post> = arrayListOf()
    /**
     * Source for every filter: the cached list when offline, or the very same list object as
     * postArrayFromDatabase after a snapshot, so clearing one clears both.
     */
    var postArrayFromLocal: MutableList<Post> = arrayListOf()
    /**
     * Cleared and refilled rather than replaced, then handed to each new PostAdapter.
     */
    var postArrayForAdapter: MutableList<Post> = arrayListOf()

    private lateinit var database: DatabaseReference
    private var listener: ValueEventListener? = null
    private lateinit var listView: ListView
    private lateinit var titleUp: TextView
    private lateinit var btnCIT: Button
    private lateinit var btnCAFE: Button
    private lateinit var btnBack: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)

        listView = findViewById(R.id.listview_post)
        titleUp = findViewById(R.id.titleUp)
        btnCIT = findViewById(R.id.btnCIT)
        btnCAFE = findViewById(R.id.btnCAFE)
        btnBack = findViewById(R.id.back)

        // Must follow the findViewById calls, since it styles the buttons and filters the
        // still-empty source, so the list starts empty until data or the cache arrives.
        setBackground()
        checkInternet()

        val colorDefault = resources.getColor(R.color.colorGrey600)
        val colorActive = resources.getColor(R.color.textColorPrimary)

        // Picking type 1 swaps the two buttons' colors so the active tab has the primary
        // background; the CAFE listener mirrors this for type 2.
        btnCIT.setOnClickListener { initPostAdapter(1); btnCIT.setBackgroundColor(colorActive); btnCIT.setTextColor(colorDefault); btnCAFE.setBackgroundColor(
            colorDefault); btnCAFE.setTextColor(colorActive) }
        btnCAFE.setOnClickListener { initPostAdapter(2); btnCIT.setBackgroundColor(colorDefault); btnCIT.setTextColor(colorActive); btnCAFE.setBackgroundColor(
            colorActive); btnCAFE.setTextColor(colorDefault) }
        btnBack.setOnClickListener { openSelectScreenActivity() }

        titleUp.text = getString(R.string.latest_post)
    }

    private fun checkInternet() {
        // Connectivity arrives through this callback, and an IOException inside it is swallowed.
        InternetCheck { connected ->
            try {
                if (connected) {
                    setDataListFromDataBase()
                } else {
                    // With no connection and no cache, the non-cancelable dialog is the only way
                    // on, and its Ok button repeats this check.
                    if (preferences.has(Constants.POSTLISTARRAY)) {
                        postArrayFromLocal = preferences.getPostArray(Constants.POSTLISTARRAY).toMutableList()
                        initPostAdapter(1)
                    } else showConnectionDialog()
                }
            } catch (e: IOException) {
            }
        }
    }

    private fun setDataListFromDataBase() {
        try {
            postArrayFromDatabase = arrayListOf()
            database = FirebaseDatabase.getInstance().getReference("post")
            // The listener stays registered until onDestroy, so every later change under "post"
            // rebuilds the list, overwrites the cache and shows type 1 again.
            listener = database.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    postArrayFromDatabase.clear()
                    listView.clearDisappearingChildren()
                    // If the node does not exist, the list is only cleared; the cache and the
                    // adapter keep their old contents.
                    if (dataSnapshot.exists()) {
                        for (postSnapshot in dataSnapshot.children) {
                            val post = postSnapshot.getValue(Post::class.java)
                            postArrayFromDatabase.add(post!!)
                        }
                        preferences.putPostArray(Constants.POSTLISTARRAY, postArrayFromDatabase)
                        postArrayFromLocal = postArrayFromDatabase
                        initPostAdapter(1)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

        } catch (e: Throwable) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listener?.let { database.removeEventListener(it) }
    }

    private fun initPostAdapter(type: Int) {
        postArrayForAdapter.clear()
        listView.clearDisappearingChildren()
        // For example, posts with types 1, 2, 1 give type 1 the first and third posts, in their
        // original order.
        for (post in postArrayFromLocal) if (post.type == type) postArrayForAdapter.add(post)
        val adapter = PostAdapter(this, R.layout.item_post, postArrayForAdapter)
        listView.adapter = adapter
    }

    private fun showConnectionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.isConected))
        builder.setCancelable(false)
        builder.setPositiveButton("Ok") { _, _ -> checkInternet() }
        val dialog = builder.create()
        dialog.show()
    }

    private fun setBackground() {
        val colorDefault = resources.getColor(R.color.colorGrey600)
        val colorActive = resources.getColor(R.color.textColorPrimary)

        btnCIT.setBackgroundColor(colorActive); btnCIT.setTextColor(colorDefault); btnCAFE.setBackgroundColor(
            colorDefault); btnCAFE.setTextColor(colorActive)
        initPostAdapter(1)
    }

    override fun onBackPressed() {
        openSelectScreenActivity()
    }

    private fun openSelectScreenActivity() {
        // finish() closes this screen, so returning from the selection screen does not come back
        // here.
        startActivity(Intent(this, SelectScreenActivity::class.java));finish()
    }
}
