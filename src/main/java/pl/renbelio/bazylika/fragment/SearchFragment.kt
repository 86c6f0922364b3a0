/*
 * Shows a list of items loaded from a Firebase Realtime Database node, lets the user filter it by
 * free text or by one of four catalog buttons, and works offline from a copy cached in
 * preferences. Each time the page is shown, checkInternet chooses the source. Online, it attaches
 * a value listener whose updates rebuild the list, save the cache and fill the adapter; offline,
 * it reads the cache or shows a blocking dialog. Both filters read itemArrayFromLocal, so they
 * only see data once one of those paths has run, and each builds a fresh adapter over a new result
 * list. The catalog buttons' background colors mark which filter is active, and text searches and
 * showing the page reset them.
 */
package pl.renbelio.bazylika.fragment

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException

import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.adapter.ItemAdapter
import pl.renbelio.bazylika.base.BaseFragment
import pl.renbelio.bazylika.models.Item
import pl.renbelio.bazylika.utils.InternetCheck

class SearchFragment : BaseFragment() {

    override val layout = R.layout.fragment_info

    private lateinit var mSearchField: EditText
    private lateinit var mSearchBtn: ImageButton
    private lateinit var listView: ListView

    /**
     * itemArrayFromLocal is the one source both filters scan. itemArrayForAdapter is replaced by a
     * new list on each filter, so an adapter built earlier keeps its own results.
     */
    var itemArrayFromDatabase: MutableList<Item> = ArrayList()
    var itemArrayFromLocal: MutableList<Item> = ArrayList()
    var itemArrayForAdapter: MutableList<Item> = ArrayList()

    //Widgets
    private lateinit var searchKatalog1: Button
    private lateinit var searchKatalog2: Button
    private lateinit var searchKatalog3: Button
    private lateinit var searchKatalog4: Button

    private lateinit var database: DatabaseReference
    /**
     * Null until the first online load. It is kept so the same listener can be detached before a
     * new one is attached and when the view is destroyed.
     */
    private var listener: ValueEventListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mSearchField = view.findViewById(R.id.search_field)
        mSearchBtn = view.findViewById(R.id.search_btn)

        searchKatalog1 = view.findViewById(R.id.searchKatalog1)
        searchKatalog2 = view.findViewById(R.id.searchKatalog2)
        searchKatalog3 = view.findViewById(R.id.searchKatalog3)
        searchKatalog4 = view.findViewById(R.id.searchKatalog4)


        mSearchBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listView.clearDisappearingChildren()
                // runSearch produces the result. setKatalogColor then clears the catalog
                // highlight, because text results are not tied to any catalog.
                val edtStr = mSearchField.text.toString()
                runSearch(edtStr)
                setKatalogColor()
                mainActivity?.hideKeyboard()
            }
        })

        // Read once here and captured by the four catalog listeners below. Each listener sets its
        // own button to the active color and the other three to the default, so at most one button
        // looks selected.
        val colorDefault = resources.getColor(R.color.navigationTextDefault)
        val colorActive = resources.getColor(R.color.navigationTextActive)


        searchKatalog1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                searchKatalog(1)
                searchKatalog1.setBackgroundColor(colorActive)
                searchKatalog2.setBackgroundColor(colorDefault)
                searchKatalog3.setBackgroundColor(colorDefault)
                searchKatalog4.setBackgroundColor(colorDefault)
                mainActivity?.hideKeyboard()
            }
        })

        searchKatalog2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                searchKatalog(2)
                searchKatalog1.setBackgroundColor(colorDefault)
                searchKatalog2.setBackgroundColor(colorActive)
                searchKatalog3.setBackgroundColor(colorDefault)
                searchKatalog4.setBackgroundColor(colorDefault)
                mainActivity?.hideKeyboard()
            }
        })

        searchKatalog3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                searchKatalog(3)
                searchKatalog1.setBackgroundColor(colorDefault)
                searchKatalog2.setBackgroundColor(colorDefault)
                searchKatalog3.setBackgroundColor(colorActive)
                searchKatalog4.setBackgroundColor(colorDefault)
                mainActivity?.hideKeyboard()
            }
        })

        searchKatalog4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                searchKatalog(4)
                searchKatalog1.setBackgroundColor(colorDefault)
                searchKatalog2.setBackgroundColor(colorDefault)
                searchKatalog3.setBackgroundColor(colorDefault)
                searchKatalog4.setBackgroundColor(colorActive)
                mainActivity?.hideKeyboard()
            }
        })

        // Assigned before checkInternet because that path may call initAdapter, which writes to
        // listView. The click handlers above only use it later, after this method has returned.
        listView = view.findViewById(R.id.result_list)
        checkInternet()
    }

    private fun checkInternet() {
        // The callback gets whether a connection is available. Online always goes to the database,
        // even if a cache exists; offline uses the cache when one is present.
        InternetCheck { internet: Boolean ->
            try {
                if (internet) {
                    setItemFromFirebase()
                } else {
                    // Offline: fall back to the list cached from the last database load
                    if (preferences.has(Constants.ITEMLISTARRAY)) {
                        itemArrayFromLocal = preferences.getItemArray(Constants.ITEMLISTARRAY).toMutableList()
                        initAdapter(itemArrayFromLocal)
                    } else{
                        // With neither network nor cache, nothing can be listed, so the user is
                        // asked to retry.
                        showConnectionDialog()
                    }
                }
            }catch (e: IOException){

            }
        }
    }

    private fun setItemFromFirebase() {
       try {
           // Points at the "item" node; each child there is read as an Item.
           database = FirebaseDatabase.getInstance().getReference("item")
           // A persistent listener, not a single read, so any remote change rebuilds the list and
           // re-saves the cache; onShown calls checkInternet again, which replaces the listener,
           // and onDestroyView removes it.
           listener?.let { database.removeEventListener(it) }
           listener = database.addValueEventListener(object : ValueEventListener {
               override fun onDataChange(snapshot: DataSnapshot) {
                   itemArrayFromDatabase = ArrayList()
                   listView.clearDisappearingChildren()
                   // A missing node leaves the adapter, the cache and itemArrayFromLocal as they
                   // were, so an absent remote node does not blank a list that is already shown.
                   if (snapshot.exists()) {
                       for (itemSnapshot in snapshot.children) {
                           // A child that cannot be mapped to Item is skipped.
                           val items = runCatching { itemSnapshot.getValue(Item::class.java) }.getOrNull() ?: continue
                           itemArrayFromDatabase.add(items)
                       }
                       // The saved list is what an offline start reads back in checkInternet.
                       preferences.putItemArray(Constants.ITEMLISTARRAY, itemArrayFromDatabase)
                       // A first start found no cache in onCreate: a copy of this load fills the list
                       // once, so later loads don't clear the isPlaying flags of items already shown.
                       if (mainActivity?.itemList?.isEmpty() == true) mainActivity?.itemList = itemArrayFromDatabase.toMutableList()
                       // The cache now aliases this load's list; the next onDataChange starts a
                       // new one, so searches and catalog filters keep reading this one.
                       itemArrayFromLocal = itemArrayFromDatabase
                       initAdapter(itemArrayFromDatabase)
                   }
               }

               override fun onCancelled(databaseError: DatabaseError) {

               }
           })
       }catch(e : IOException){

       }catch (e : Error){

       }catch (e : Exception){

       }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // listener is only set after database is assigned in setItemFromFirebase, so a non-null
        // listener means the lateinit reference exists. If no online load has happened yet,
        // nothing is removed.
        listener?.let { database.removeEventListener(it) }
    }

    private fun initAdapter(list: List<Item>) {
        listView.clearDisappearingChildren()
        // context!! needs the fragment to be attached; a detached fragment throws here.
        val itemAdapter = ItemAdapter(context!!, R.layout.list_layout, list)
        listView.adapter = itemAdapter
    }

    private fun runSearch(searchText: String) {
        itemArrayForAdapter = ArrayList()
        for (item in itemArrayFromLocal) {
            // Case-insensitive substring match on title or desc1, so "ab" matches a title "Abc".
            // Empty text matches every item, so searching with a blank field shows the whole list.
            // Before any data is loaded, the result is empty.
            if (item.title.contains(searchText, true) || item.desc1.contains(searchText, true)) {
                itemArrayForAdapter.add(item)
            }
        }
        val itemAdapter = ItemAdapter(context!!, R.layout.list_layout, itemArrayForAdapter)
        listView.adapter = itemAdapter
    }

    private fun searchKatalog(katalog: Int) {
        itemArrayForAdapter = ArrayList()
        for (item in itemArrayFromLocal) {
            // Exact match on type, so button 3 shows only items whose type is 3. Items with any
            // type other than 1 to 4 appear in no catalog.
            if (item.type == katalog) {
                itemArrayForAdapter.add(item)
            }
        }
        val itemAdapter = ItemAdapter(context!!, R.layout.list_layout, itemArrayForAdapter)
        listView.adapter = itemAdapter
    }


    private fun showConnectionDialog() {
        val alertDialog = AlertDialog.Builder(context!!)
        alertDialog.setMessage(getString(R.string.isConected))
        // The dialog cannot be cancelled, so the only way out is Ok, which runs checkInternet
        // again. Offline without a cache, the dialog returns each time until a connection or a
        // cache is found.
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("Ok") { dialogInterface, i -> checkInternet() }
        val alertDialogCreate = alertDialog.create()
        alertDialogCreate.show()
    }

    /**
     * Returns all four catalog buttons to the default color; used when no catalog filter applies.
     */
    private fun setKatalogColor() {
        val colorDefault = resources.getColor(R.color.navigationTextDefault)
        searchKatalog1.setBackgroundColor(colorDefault)
        searchKatalog2.setBackgroundColor(colorDefault)
        searchKatalog3.setBackgroundColor(colorDefault)
        searchKatalog4.setBackgroundColor(colorDefault)

    }

    override fun onShown(position: Int) {
        // Runs each time this page is shown, so the data source is chosen again. Online, the
        // database listener is replaced by a new one, which delivers the current data once more
        // and rebuilds the list.
        checkInternet()
        mainActivity?.hideKeyboard()
        setKatalogColor()
    }
}
