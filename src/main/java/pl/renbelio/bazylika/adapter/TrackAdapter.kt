/*
 * Shows a list of Track entries as rows with a number, a name and an icon, styled by the two flags
 * isEnabled and isChosen. The caller fills items and receives taps through TrackListener. Only
 * rows whose track is enabled report a tap. The click handler and onBindViewHolder both read
 * items, so the click check sees the list as it is at tap time.
 */
package pl.renbelio.bazylika.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.models.Track

/**
 * trackListener receives the adapter position of a tapped row, but only for enabled tracks.
 */
class TrackAdapter(internal var trackListener: TrackAdapter.TrackListener) : RecyclerView.Adapter<TrackAdapter.ViewHolder>() {

    var items = ArrayList<Track>()

    interface TrackListener {
        fun onTrackSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackAdapter.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context.applicationContext)
        val photoView = inflater.inflate(R.layout.item_track, parent, false)
        return ViewHolder(photoView, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val track = items[position]
        // The number shown is the track id converted with toString.
        holder.trackId.text = track.id.toString()
        holder.trackDescription.text = track.name

        // isEnabled wins over isChosen here: enabled gives the selected background whether chosen
        // or not, chosen alone gives the choise background, and neither flag gives the normal one.
        holder.container.background = if (track.isEnabled)
            holder.context.resources.getDrawable(R.drawable.tracklist_bg_selected)
        else if (track.isChosen)
            holder.context.resources.getDrawable(R.drawable.tracklist_bg_choise)
        else
            holder.context.resources.getDrawable(R.drawable.tracklist_bg_normal)

        // Both flags give the selected circle and enabled alone gives the enabled circle; chosen
        // alone falls through to the disabled circle, like a track with neither flag.
        holder.trackId.background = if (track.isEnabled && track.isChosen) {
            holder.context.resources.getDrawable(R.drawable.circle_bg_selected)
        } else if (track.isEnabled) {
            holder.context.resources.getDrawable(R.drawable.circle_bg_enabled)
        } else {
            holder.context.resources.getDrawable(R.drawable.circle_bg_disabled)
        }
        // Either flag makes the number black, so a chosen but not enabled track shows black text
        // on the disabled circle; with neither flag it is white.
        holder.trackId.setTextColor(if (track.isChosen || track.isEnabled) Color.BLACK else Color.WHITE)
        // Enabled tracks get a dark grey name; all others get white.
        holder.trackDescription.setTextColor(if (track.isEnabled) Color.parseColor("#FF414141") else Color.parseColor("#ffffff"))

        // Every row gets the same icon, whatever its flags.
        holder.imageView.setImageResource(R.drawable.block_icon)
        holder.divider.setBackgroundColor(if (track.isEnabled) Color.parseColor("#ececec") else Color.parseColor("#ececec"))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Every row gets its own view type, so holders are never shared between positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {
        var container: View
        var trackId: TextView
        var trackDescription: TextView
        var imageView: ImageView
        var divider: View

        /**
         * Resources for the drawables in onBindViewHolder come from this application context.
         */
        val context: Context
            get() = itemView.context.applicationContext

        init {
            itemView.setOnClickListener {
                // NO_POSITION is checked first, so a holder with no current position never indexes
                // items; isChosen plays no part in whether the tap is passed on.
                if (adapterPosition != RecyclerView.NO_POSITION && items[adapterPosition].isEnabled)
                    trackListener.onTrackSelected(adapterPosition)
            }
            container = itemView.findViewById(R.id.track_container)
            trackId = itemView.findViewById(R.id.track_id)
            trackDescription = itemView.findViewById(R.id.track_description)
            imageView = itemView.findViewById(R.id.imageView)
            divider = itemView.findViewById(R.id.divider)
        }

        fun getString(string: Int, vararg args: Any): String {
            return context.getString(string, *args)
        }
    }
}
