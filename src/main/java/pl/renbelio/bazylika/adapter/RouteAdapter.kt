/*
 * Shows a list of Language entries as clickable rows, each with a name and an optional
 * description, inflated from item_path. The caller fills items, and RouteListener learns which row
 * was tapped by its adapter position. Each ViewHolder looks up its child views once in init and
 * sets the click handler there; onBindViewHolder then copies the data for one position into those
 * views.
 */
package pl.renbelio.bazylika.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.models.Language

/**
 * routeListener is called from every row's click handler and is a var, so it can be swapped after
 * the adapter is created.
 */
class RouteAdapter(internal var routeListener: RouteAdapter.RouteListener) : RecyclerView.Adapter<RouteAdapter.ViewHolder>() {

    /**
     * items is read by getItemCount and onBindViewHolder; after changing it, RecyclerView needs a
     * notify call to redraw.
     */
    var items = ArrayList<Language>()

    interface RouteListener {
        fun onRouteSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteAdapter.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context.applicationContext)
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        val photoView = inflater.inflate(R.layout.item_path, parent, false)
        return ViewHolder(photoView, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val language = items[position]
        holder.name.text = language.name
        // An empty description hides the field; a holder rebound after the items change shows it
        // again.
        if(language.description.length == 0) {
            holder.description.visibility = View.GONE
        } else {
            holder.description.visibility = View.VISIBLE
            holder.description.text = language.description
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Every row gets its own view type, so holders are never shared between positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {
        var image: Button
        var name: TextView
        var description: TextView

        val context: Context
            get() = itemView.context.applicationContext

        init {
            // adapterPosition is read when the tap happens, not when the holder is bound, so it
            // follows rows that have since moved.
            itemView.setOnClickListener { routeListener.onRouteSelected(adapterPosition) }
            image = itemView.findViewById(R.id.image)
            name = itemView.findViewById(R.id.name)
            description = itemView.findViewById(R.id.description1)
        }

        /**
         * Formats a string resource through the application context, spreading args into the
         * format arguments.
         */
        fun getString(string: Int, vararg args: Any): String {
            return context.getString(string, *args)
        }
    }
}
