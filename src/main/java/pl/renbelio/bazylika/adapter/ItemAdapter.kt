/*
 * Binds each Item in dataList to a row inflated fresh from layoutId on every call. Each row shows
 * the title, a description cut to ten words, and an image loaded by Picasso, and it hides the
 * title or image view when that field is empty. Tapping a row passes the item's id to
 * MainActivity.onOpenDetails and changes the main title, so the context must be a MainActivity.
 * The play indicator appears only on the row whose id equals the shared playID.
 */
package pl.renbelio.bazylika.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.util.regex.Pattern

import pl.renbelio.bazylika.MainActivity
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.models.Item
import pl.renbelio.bazylika.playID

class ItemAdapter(val mCtx: Context, val layoutId: Int, val dataList: List<Item>) : ArrayAdapter<Item>(mCtx, layoutId, dataList) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = dataList[position]

        val layoutInflater = LayoutInflater.from(mCtx)
        val view = layoutInflater.inflate(layoutId, null)
        val title = view.findViewById<TextView>(R.id.title)
        val desc = view.findViewById<TextView>(R.id.desc)
        val image = view.findViewById<ImageView>(R.id.image)
        val play = view.findViewById<ImageView>(R.id.play_indicator)

        // Hidden views still get their text set below, and View.GONE means they take no space in
        // the row.
        if (item.title.isEmpty()) {
            title.visibility = View.GONE
        }

        if (item.img.isEmpty()) {
            image.visibility = View.GONE
        }

        title.text = item.title
        // A description with any characters is cut to ten words; an empty one falls back to the
        // item's title.
        if (item.desc1.isNotEmpty()) {
            desc.text = getFirst10Words(item.desc1)
        } else if (item.desc1 == " ") {
            desc.text = item.title
        } else {
            desc.text = item.title
        }

        // If Picasso throws while starting the load, for example on an empty path, defaultPoster
        // is loaded instead.
        try {
            Picasso.get().load(item.img).into(image)
        } catch (e: Throwable) {
            Picasso.get().load(defaultPoster).into(image)
        }

        // The cast to MainActivity throws ClassCastException when the row is tapped if mCtx is any
        // other kind of Context.
        view.setOnClickListener {
            (mCtx as MainActivity).onOpenDetails(item.id)
            mCtx.setMainTitle("WRÓĆ")
        }

        // playID is read when the row is built, so the indicator shows its value at that moment.
        if (item.id == playID) {
            play.visibility = View.VISIBLE
        } else {
            play.visibility = View.GONE
        }

        return view
    }

    val defaultPoster: String = "http://1.basilica.example/wp-content/uploads/2019/04/MB-1.png"

    private fun getFirst10Words(arg: String): String {
        try {
            // The pattern takes up to ten non-space runs, each with its trailing whitespace. For
            // example, "a b c d e f g h i j k l" gives "a b c d e f g h i j ", with the space
            // after the tenth word kept. If the string is all whitespace, find fails and group
            // throws, so the catch returns "".
            val matches = Pattern.compile("([\\S]+\\s*){1,10}").matcher(arg)
            matches.find()
            return matches.group()
        } catch (e: Throwable) {
            return ""
        }
    }

}
