/*
 * Fills a details screen for one item, chosen by its id from the item list stored in preferences.
 * onViewCreated only binds the views, so onShown must run after it. onShown writes the title,
 * first description, image, map button and autoplay, and holds the second and third descriptions
 * in fields until read-more is tapped. onHidden clears the texts and those held fields so the next
 * item starts collapsed. The map button writes the shared centre coordinates and moves the pager
 * to page 1, and playID is set to the shown item's id.
 */
package pl.renbelio.bazylika.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.ArrayList
import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseFragment
import pl.renbelio.bazylika.centerLat
import pl.renbelio.bazylika.centerLon
import pl.renbelio.bazylika.defaultPoster
import pl.renbelio.bazylika.playID
import pl.renbelio.bazylika.models.Item

@Suppress("PrivatePropertyName")
class DetailsFragment : BaseFragment() {

    /**
     * Hold the extra text of the last item shown until read-more is tapped; onHidden empties them
     * again.
     */
    private var stringDesc2 = ""
    private var stringDesc3 = ""
    private var detailLat = 0.0
    private var detailLon = 0.0

    var itemArray: List<Item> = ArrayList()

    private lateinit var title: TextView
    private lateinit var description1: TextView
    private lateinit var description2: TextView
    private lateinit var description3: TextView
    private lateinit var image: ImageView
    private lateinit var btnPlay: Button
    private lateinit var btnMore: Button
    private lateinit var btnMap: Button

    override val layout: Int
        get() = R.layout.fragment_details

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = view.findViewById(R.id.title)
        description1 = view.findViewById(R.id.description1)
        description2 = view.findViewById(R.id.description2)
        description3 = view.findViewById(R.id.description3)
        btnMore = view.findViewById(R.id.more)
        image = view.findViewById(R.id.imageDesc)
        btnPlay = view.findViewById(R.id.btnPlay)
        btnMap = view.findViewById(R.id.btnMap)
    }

    @SuppressLint("SetTextI18n")
    override fun onShown(position: Int) {
        mainActivity?.hideKeyboard()

        Log.e("Position: ", position.toString())

        itemArray = preferences.getItemArray(Constants.ITEMLISTARRAY)

        // position is compared with Item.id, not used as a list index; if no item has that id, the
        // loop body never runs and the views keep whatever they showed before.
        for (i in itemArray) if (i.id == position) {
            title.text = i.title
            description1.text = i.desc1

            stringDesc2 = i.desc2
            stringDesc3 = i.desc3

            if (i.img.isNotEmpty()) {
                image.visibility = View.VISIBLE

                // Anything thrown by the load call itself is caught, and each handler loads
                // defaultPoster into the same view instead.
                try {
                    Picasso.get().load(i.img).into(image)
                } catch (e: IOException) {
                    Picasso.get().load(defaultPoster).into(image)
                } catch (e: Error) {
                    Picasso.get().load(defaultPoster).into(image)
                } catch (e: Exception) {
                    Picasso.get().load(defaultPoster).into(image)
                }
            } else {
                image.visibility = View.GONE
            }

            detailLat = i.latitude
            detailLon = i.longitude
            playID = i.id

            //if Location doesn't exist then hide button
            if (i.latitude == 0.1 && i.longitude == 0.1) {
                // A latitude and a longitude both equal to 0.1 mark an item with no location, so
                // the map button is hidden.
                btnMap.visibility = View.GONE
            } else {
                //if Location is set then show button
                btnMap.visibility = View.VISIBLE
                // The global centre is set on every show of an item with a location, before the
                // map button is pressed; an item with no location leaves it where it was.
                centerLat = detailLat
                centerLon = detailLon
                // A new listener replaces the previous one on each show; at click time it copies
                // the fields into the shared centre again, closes details with true and switches
                // the pager to page 1.
                btnMap.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        centerLat = detailLat
                        centerLon = detailLon
                        mainActivity?.onCloseDetails(true)
                        viewPager!!.currentItem = 1
                    }
                })
            }

            //AutoPlay
            if (i.audioname.isNotEmpty()) mainActivity!!.playTrack(i.id, i.audioname)

            //VISIBLE BUTTON "READ MORE"
            if (i.desc2.isEmpty() || i.desc2 == " ") {
                // A second description that is empty or exactly one space counts as absent, so
                // read-more is hidden; "  " with two spaces would still show it.
                btnMore.visibility = View.GONE
            } else {
                btnMore.visibility = View.VISIBLE
            }

        }

        //SHOW FULL DESCRIPTION
        btnMore.setOnClickListener(object : View.OnClickListener {
            // This listener is attached after the loop on every onShown call and reads the held
            // fields at tap time; tapping hides the button and fills both lower descriptions.
            override fun onClick(v: View) {
                btnMore.visibility = View.GONE
                Log.e("to", stringDesc2)
                description2.text = stringDesc2
                Log.e("to", stringDesc3)
                description3.text = stringDesc3
            }
        })
    }

    /**
     * Resets the text views and held descriptions and shows read-more again; the image, the map
     * button and playID keep their last values.
     */
    fun onHidden() {
        title.text = ""
        description1.text = ""
        description2.text = ""
        description3.text = ""
        stringDesc2 = ""
        stringDesc3 = ""

        btnMore.visibility = View.VISIBLE
    }

}
