/*
 * Lists the tour routes and, after the user confirms one, records the choice and opens content
 * viewing, an update or a download. Which of the three opens depends on the content version
 * already recorded for that route. The list is read from preferences under Constants.ROUTESLIST
 * and copied into RouteAdapter. A tapped row is matched back to a route by id, and showDialogRoute
 * compares that route's version with the integer stored under its folder name. Leaving the screen
 * always goes through a confirmation dialog that leads to MenuStartActivity.
 */
package pl.renbelio.bazylika.landing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.MainActivity
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.adapter.RouteAdapter
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.download.Download
import pl.renbelio.bazylika.download.Update
import pl.renbelio.bazylika.models.Language

class UserSelectRoute : BaseActivity(), View.OnClickListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var chooseMenu: RelativeLayout
    private lateinit var infoTitle: TextView
    private lateinit var renbelio: ImageView
    /**
     * Must be filled before initAdapter runs, since both the initial items and the row callback
     * read it.
     */
    private var listOfRoutes: MutableList<Language> = mutableListOf()
    private lateinit var adapter: RouteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_route_activity)
        init()
        // Runs after init() and before initAdapter(), which copies this list into the adapter.
        listOfRoutes = preferences.getLanguageArray(Constants.ROUTESLIST).toMutableList()
        initAdapter()
    }

    private fun initAdapter(){
        // Any Error or Exception during setup is caught and ignored here, leaving the list as far
        // as it got.
        try {
            adapter = RouteAdapter(object : RouteAdapter.RouteListener {
                override fun onRouteSelected(position: Int) {
                    listOfRoutes.forEach {
                        // Rows map to routes whose id is position plus one; e.g. position 0
                        // selects id 1, and two routes sharing an id would each open a dialog.
                        if(it.id == position+1){
                            showDialogRoute(it.folder, it.version, position + 1, it.name)
                        }
                    }
                }
            })

            findViewById<RecyclerView>(R.id.routeRecyclerView).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.routeRecyclerView).layoutManager =
                LinearLayoutManager(applicationContext)
            findViewById<RecyclerView>(R.id.routeRecyclerView).adapter = adapter
            // Items are cleared first so the adapter holds exactly listOfRoutes, not a previous
            // copy plus the new one.
            adapter.items.clear()
            adapter.items.addAll(listOfRoutes)
            adapter.notifyDataSetChanged()

        }catch (e:Error){

        }catch (e:Exception){

        }
    }

    private fun init() {
        infoTitle = findViewById(R.id.info_title)
        infoTitle.text = getString(R.string.path)
        drawerLayout = findViewById(R.id.choose_drawer_layout)
        chooseMenu = findViewById(R.id.choose_menu)
        renbelio = findViewById(R.id.renbelio)

        renbelio.setOnClickListener {
            findViewById<DrawerLayout>(R.id.choose_drawer_layout).closeDrawer(Gravity.START)
            val renbelioLink = Intent(Intent.ACTION_VIEW, Uri.parse("http://tours.example"))
            startActivity(renbelioLink)
        }

        chooseMenu.setOnClickListener(this)
        findViewById<Button>(R.id.closeBtn).setOnClickListener {
            closeGameDialog()
        }
    }

    /**
     * link is the route's content folder; it is stored as CONTENT_FOLDER and also serves as the
     * preferences key holding the installed version.
     */
    private fun showDialogRoute(link:String, version:Int, position:Int, title:String) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage("Czy chcesz wybra\u0107 $title ?")
        dialogBuilder.setCancelable(false)
        dialogBuilder.setNegativeButton(getString(R.string.close_alert_no)) { _, _ -> }
        dialogBuilder.setPositiveButton(getString(R.string.close_alert_yes)) { _, _ ->
            preferences.putInt(Constants.USERROUTE, position)
            preferences.putString(Constants.CONTENT_FOLDER, link)
            // Worked cases: stored 3 with version 3 opens MainActivity; stored 2 with version 3
            // opens Update; no stored key opens Download; stored 4 with version 3 matches no
            // branch, so only the preferences change.
            if (preferences.has(link) && version == preferences.getInt(link)) {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)

            } else if (preferences.has(link) && version > preferences.getInt(link)) {
                val intent = Intent(this, Update::class.java)
                intent.putExtra("link", link)
                // The version travels as a String extra, not an Int.
                intent.putExtra("version", version.toString())
                startActivity(intent)

            } else if (!preferences.has(link)) {
                val intent = Intent(this, Download::class.java)
                intent.putExtra("link",link)
                intent.putExtra("version", version.toString())
                startActivity(intent)
            }
        }

        val alert = dialogBuilder.create()
        alert.show()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            // The choose_menu view is the only view that toggles the drawer; other ids do nothing.
            R.id.choose_menu -> when (drawerLayout.isDrawerOpen(Gravity.START)) {
                true -> drawerLayout.closeDrawer(Gravity.START)
                else -> drawerLayout.openDrawer(Gravity.START)
            }
        }
    }

    override fun onBackPressed() {
        when (drawerLayout.isDrawerOpen(Gravity.START)) {
            true -> drawerLayout.closeDrawer(Gravity.START)
            else -> closeGameDialog()

        }
    }

    private fun closeGameDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(getString(R.string.close_alert_title))
        dialogBuilder.setCancelable(false)
        // Declining only closes the drawer and keeps the user on this screen.
        dialogBuilder.setNegativeButton(getString(R.string.close_alert_no)) { _, _ -> drawerLayout.closeDrawer(Gravity.START) }
        dialogBuilder.setPositiveButton(getString(R.string.close_alert_yes)) { _, _ -> onBye() }
        val alert = dialogBuilder.create()
        alert.show()
    }

    /**
     * Opens the main menu and then finishes this screen, so it leaves the back stack.
     */
    fun onBye() {
        startActivity(Intent(this, MenuStartActivity::class.java))
        super.finish()
    }
}
