/*
 * Supplies a pager with three pages: a search fragment, a map fragment and a clickable-image
 * fragment, with titles from string resources. Positions 0 to 2 match across getItem and
 * getPageTitle. Any other position, or an exception while building a fragment or reading a string,
 * yields null instead of throwing.
 */
package pl.renbelio.bazylika.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.fragment.ClickableImageFragment
import pl.renbelio.bazylika.fragment.MapFragment
import pl.renbelio.bazylika.fragment.SearchFragment

/**
 * The context is used only to read the page-title strings.
 */
class MainAdapter(private val context: Context, fragmentManager: FragmentManager)
    : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment? =
            when (position) {
                0 -> try { SearchFragment() } catch (e: Throwable) { null }
                1 -> try { MapFragment() } catch (e: Throwable) { null }
                2 -> try { ClickableImageFragment() } catch (e: Throwable) { null }
                else -> null
            }

    /**
     * Has to match the three when branches in getItem and getPageTitle, or the pager asks for
     * positions that return null.
     */
    override fun getCount(): Int = NUMBER_OF_FRAGMENTS

    override fun getPageTitle(position: Int): CharSequence? =
            when (position) {
                0 -> try { context.getString(R.string.button_nav_search) } catch (e: Throwable) { null }
                1 -> try { context.getString(R.string.button_nav_map) } catch (e: Throwable) { null }
                2 -> try { context.getString(R.string.button_nav_basilika) } catch (e: Throwable) { null }
                else -> null
            }

    companion object {
        private const val NUMBER_OF_FRAGMENTS = 3
    }

}
