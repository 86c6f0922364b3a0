/*
 * Binds each Post to a card inflated fresh from layoutId, showing date, title, description, link
 * text and poster. Each view is hidden when its field is empty. The poster loads through Picasso
 * and falls back to the shared defaultPoster if starting the load throws. Only the link text is
 * clickable: it opens post.link with an ACTION_VIEW intent carrying a "new_window" boolean extra,
 * and any failure there is swallowed so the tap does nothing.
 */
package pl.renbelio.bazylika.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.defaultPoster
import pl.renbelio.bazylika.models.Post

class PostAdapter(val mCtx: Context, val layoutId: Int, val dataList: List<Post>) : ArrayAdapter<Post>(mCtx, layoutId, dataList) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val post = dataList[position]

        val layoutInflater = LayoutInflater.from(mCtx)
        val view = layoutInflater.inflate(layoutId, null)
        val data = view.findViewById<TextView>(R.id.post_data)
        val title = view.findViewById<TextView>(R.id.post_title)
        val desk = view.findViewById<TextView>(R.id.post_desk)
        val oficial = view.findViewById<TextView>(R.id.post_website)
        val poster = view.findViewById<ImageView>(R.id.post_poster)

        // Views hidden here still receive their text below; View.GONE removes them from the
        // layout.
        if (post.createdAt.isEmpty()) {
            data.visibility = View.GONE
        }

        if (post.title.isEmpty()) {
            title.visibility = View.GONE
        }

        if (post.description.isEmpty()) {
            desk.visibility = View.GONE
        }

        if (post.link.isEmpty()) {
            oficial.visibility = View.GONE
        }

        if (post.poster.isEmpty()) {
            poster.visibility = View.GONE
        }

        data.text = post.createdAt
        title.text = post.title
        desk.text = post.description
        oficial.text = post.link

        try {
            Picasso.get().load(post.poster).into(poster)
        } catch (e: Throwable) {
            Picasso.get().load(defaultPoster).into(poster)
        }

        oficial.setOnClickListener {
            try {
                // Uri.parse does not validate the link. If no activity handles the intent,
                // startActivity throws, and the empty catch ignores it.
                val uri = Uri.parse(post.link)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val bundle = Bundle()
                bundle.putBoolean("new_window", true)
                intent.putExtras(bundle)
                // context is ArrayAdapter's getContext(), the same mCtx passed to the superclass.
                context.startActivity(intent)
            } catch (e: Throwable) {

            }
        }

        return view
    }
}
