/*
 * Lets the user type a track number and opens the details of the track with that id from the
 * global listOfTracks.
 */
package pl.renbelio.bazylika.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseFragment
import pl.renbelio.bazylika.listOfTracks

class NumberFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_number

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initClickListener(view)
    }

    override fun onShown(position: Int) {
        mainActivity?.hideKeyboard()
    }


    private fun initClickListener(view: View) {
        val buttonNumber: Button = view.findViewById(R.id.button)

        buttonNumber.setOnClickListener(){
            // An empty field only shows a toast asking for the recording number.
            if (view.findViewById<EditText>(R.id.edit_text).getText().length == 0) {
                Toast.makeText(context!!, "Wpisz numer nagrania", Toast.LENGTH_SHORT).show()
            } else {
                // Input that does not parse as an Int, such as a number too large for one, matches no track.
                val number : Int? =  view.findViewById<EditText>(R.id.edit_text).getText().toString().toIntOrNull()
                // Every track with a matching id is opened, and the details get the zero-based
                // position id - 1, so id 5 opens index 4.
                listOfTracks.forEach {
                    if (it.id == number) {
                        val track = tracks!![it.id - 1]
                        mainActivity?.onOpenDetails(it.id - 1)
                        mainActivity?.hideKeyboard()

                    }
                }
            }
        }
    }


}
