/*
 * Shows the map drawable in an ImageView and lays fixed rectangular hotspots over it, each tagged
 * with a StateObj that carries a numeric id. A touch on a hotspot reaches onClickableAreaTouched,
 * which compares that id with the inBasilic field of the items read from preferences and asks the
 * main activity to open details for each match. The item list is read when the view is created and
 * again on every onShown call, so touches use the latest saved list.
 */
package pl.renbelio.bazylika.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import htk.lib.areasimage.ClickableArea
import htk.lib.areasimage.ClickableAreasImage
import htk.lib.areasimage.OnClickableAreaClickedListener
import java.io.IOException
import java.util.ArrayList
import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseFragment
import pl.renbelio.bazylika.models.Item

class ClickableImageFragment : BaseFragment(), OnClickableAreaClickedListener {
    /**
     * Starts empty, so a touch that comes before a successful preferences read finds no match.
     */
    var itemArray: List<Item> = ArrayList()

    private lateinit var image: ImageView

    override val layout: Int
        get() = R.layout.fragment_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any exception or Error here is dropped; if the preferences read throws first, the image
        // and its hotspots are never set up.
        try {
            itemArray = preferences.getItemArray(Constants.ITEMLISTARRAY)

            image = view.findViewById(R.id.imageView)
            image.setImageResource(R.drawable.mapa)
            val clickableAreasImage = ClickableAreasImage(image, this)
            clickableAreasImage.isEnableScalePicture = false
            clickableAreasImage.setClickableAreas(clickableAreas)
        } catch (e: IOException) {

        } catch (e: Error) {

        } catch (e: Exception) {

        }

    }

    override fun onClickableAreaTouched(item: ClickableArea.State, positionXOnDrawable: Float, positionYOnDrawable: Float, positionXOnScreen: Float, positionYOnScreen: Float) {
        try {
            if (item is StateObj) {
                for (i in itemArray) {
                    // The hotspot id is matched against inBasilic, but the item's own id is what
                    // gets passed on; the loop does not stop at the first match, so each matching
                    // item opens details in turn.
                    if (item.id == i.inBasilic) {
                        mainActivity!!.onOpenDetails(i.id)
                        mainActivity!!.setMainTitle(getString(R.string.back))
                    }
                }
            }
        } catch (e: IOException) {

        } catch (e: Error) {

        } catch (e: Exception) {

        }
    }

    override fun onShown(position: Int) {
        itemArray = preferences.getItemArray(Constants.ITEMLISTARRAY)
    }

    /**
     * Only id is read by the touch handler; name travels with the area but nothing in this class
     * uses it.
     */
    inner class StateObj(var name: String, var id: Int) : ClickableArea.State()

    /**
     * Builds a new list on each access; a hotspot does something only if some saved item has an
     * inBasilic equal to its id, e.g. the area tagged 2 opens every item whose inBasilic is 2.
     */
    private val clickableAreas: List<ClickableArea>
        get() {
            val clickableAreas = ArrayList<ClickableArea>()

            clickableAreas.add(ClickableArea(50, 300, 100, 40, StateObj("BAZYLIKA", 1)))
            clickableAreas.add(ClickableArea(97, 40, 50, 90, StateObj("OŁTARZ GŁÓWNY", 2)))
            clickableAreas.add(ClickableArea(147, 50, 50, 70, StateObj("KAPLICA ŚW. ANDRZEJA BOBOLI SJ", 4)))

            clickableAreas.add(ClickableArea(180, 170, 30, 40, StateObj("OŁTARZ ŚW. MICHAŁA ACHANIOŁA", 5)))
            clickableAreas.add(ClickableArea(150, 150, 15, 50, StateObj("OŁTARZ ŚW. KRZYŻA", 6)))
            clickableAreas.add(ClickableArea(180, 140, 30, 30, StateObj("OŁTARZ ŚW. FRANCISZKA KSAWEREGO", 7)))
            clickableAreas.add(ClickableArea(180, 220, 30, 30, StateObj("OŁTARZ ŚW. KAZIMIERZA", 8)))
            clickableAreas.add(ClickableArea(180, 270, 40, 40, StateObj("OŁTARZ ŚW. ROZALII", 9)))
            clickableAreas.add(ClickableArea(50, 270, 40, 40, StateObj("OŁTARZ ŚW. TEKLI", 10)))

            clickableAreas.add(ClickableArea(97, 220, 50, 90, StateObj("ABMBONA", 12)))

            clickableAreas.add(ClickableArea(50, 220, 40, 40, StateObj("OŁTARZ ŚW. AUGUSTYNA", 11)))
            clickableAreas.add(ClickableArea(50, 170, 30, 40, StateObj("OŁTARZ ŚW. PAWŁA PUSTELNIKA", 13)))
            clickableAreas.add(ClickableArea(50, 140, 40, 25, StateObj("OŁTARZ ŚW. JÓZEFA", 14)))
            clickableAreas.add(ClickableArea(100, 130, 15, 50, StateObj("OŁTARZ ŚW. TEOFILA", 15)))

            clickableAreas.add(ClickableArea(50, 50, 40, 70, StateObj("ZAKRYSTIA", 16)))

            return clickableAreas
        }
}
