/*
 * Binds each Language to a row showing its name, its description and a flag drawable picked by its
 * image code, and hides whichever parts are empty. Tapping a row starts SelectScreenActivity with
 * the language id under the "id" extra. It then switches the locale of ctx's Resources to that
 * same image code, so the code serves both as a flag key and as a language code. The locale switch
 * runs after startActivity has been called.
 */
package pl.renbelio.bazylika.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import java.util.Locale

import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.SelectScreenActivity
import pl.renbelio.bazylika.models.Language

class LanguageAdapter(val ctx: Context, val layoutId: Int, val languageList: List<Language>) : ArrayAdapter<Language>(ctx, layoutId, languageList) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val language = languageList[position]

        val layoutInflater = LayoutInflater.from(ctx)
        val view = layoutInflater.inflate(layoutId, null)
        val title = view.findViewById<TextView>(R.id.title)
        val desc = view.findViewById<TextView>(R.id.desc)
        val image = view.findViewById<ImageView>(R.id.image)

        // Empty name or description collapses that view; the text is still assigned just below.
        if (language.name.isEmpty()) {
            title.visibility = View.GONE
        }
        if (language.description.isEmpty()) {
            desc.visibility = View.GONE
        }

        title.text = language.name
        desc.text = language.description
        // Only these twelve codes have bundled drawables. Any other code, including an empty one,
        // hides the image but is still used as the locale when the row is tapped.
        when (language.image) {
            "ad" -> image.setBackgroundResource(R.drawable.ad)
            "pl" -> image.setBackgroundResource(R.drawable.pl)
            "en" -> image.setBackgroundResource(R.drawable.en)
            "si" -> image.setBackgroundResource(R.drawable.si)
            "ua" -> image.setBackgroundResource(R.drawable.ua)
            "cz" -> image.setBackgroundResource(R.drawable.cz)
            "fr" -> image.setBackgroundResource(R.drawable.fr)
            "de" -> image.setBackgroundResource(R.drawable.de)
            "hi" -> image.setBackgroundResource(R.drawable.hi)
            "it" -> image.setBackgroundResource(R.drawable.it)
            "ru" -> image.setBackgroundResource(R.drawable.ru)
            "he" -> image.setBackgroundResource(R.drawable.he)
            else -> image.visibility = View.GONE
        }

        view.setOnClickListener {
            val intent = Intent(ctx, SelectScreenActivity::class.java)
            intent.putExtra("id", language.id)
            ctx.startActivity(intent)
            // The image code becomes the language, so "pl" gives Locale("pl") and an unlisted code
            // is applied as given.
            changeLanguage(language.image)
        }

        return view
    }

    /**
     * Changes the configuration of ctx's shared Resources in place, so later lookups through that
     * Resources object use the new language.
     */
    private fun changeLanguage(languageCode: String) {
        val locale = Locale(languageCode)
        val resources = ctx.resources
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, resources.displayMetrics)
    }

}
