/*
 * Shows the app information screen with a side drawer. Its controls lead back to
 * MenuStartActivity, on to route selection in UserSelectRoute, or out to an external web page.
 * Each handler looks up the DrawerLayout by id when it runs and closes the drawer before
 * navigating. The back key closes an open drawer first and only otherwise opens the main menu.
 */
package pl.renbelio.bazylika.landing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import pl.renbelio.bazylika.R

class MenuInfoActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var backBtn: Button
    private lateinit var startBtn: Button
    private lateinit var infoBtn: Button
    private lateinit var langBtn: Button
    private lateinit var routeBtn: Button
    private lateinit var renbelio: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.menu_fragment_info)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.info_title).text = getString(R.string.app_info)
        // rl_menu is the only view given this activity as click listener, so onClick below toggles
        // the drawer only for it.
        findViewById<RelativeLayout>(R.id.rl_menu).setOnClickListener(this)

        backBtn = findViewById(R.id.back)
        startBtn = findViewById(R.id.startBtn)
        renbelio = findViewById(R.id.renbelio)

        backBtn.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            // Starts a new MenuStartActivity without finishing this one, so this screen stays on
            // the back stack.
            startActivity(Intent(this,MenuStartActivity::class.java))
        }

        startBtn.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            startActivity(Intent(this,UserSelectRoute::class.java))
        }

        renbelio.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            val renbelioLink = Intent(Intent.ACTION_VIEW, Uri.parse("http://tours.example"))
            startActivity(renbelioLink)
        }
    }

    /**
     * Back never finishes this activity: it either closes the drawer or starts MenuStartActivity
     * on top of it.
     */
    override fun onBackPressed() {
        when (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)){
            true -> findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            else -> startActivity(Intent(this,MenuStartActivity::class.java))
        }
    }

    override fun onClick(p0: View?) {
        // A null view or any id other than rl_menu falls through with no action.
        when(p0?.id){
            R.id.rl_menu -> when (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)){
                true -> findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
                else -> findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
            }
        }
    }
}
