/*
 * Base for fragments shown inside MainActivity. It inflates the layout resource named by the
 * subclass and reaches the host's ViewPager and MediaService by walking the context chain. It also
 * exposes the global track list, sets up Preferences in onCreate and disposes its subscriptions
 * when the fragment is destroyed. Subclasses supply layout and onShown.
 */
package pl.renbelio.bazylika.base

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.bazylika.MainActivity
import pl.renbelio.bazylika.data.Preferences
import pl.renbelio.bazylika.listOfTracks
import pl.renbelio.bazylika.models.Track
import pl.renbelio.bazylika.utils.MediaService

abstract class BaseFragment : Fragment() {

    protected lateinit var preferences: Preferences
    val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if onCreate runs while the fragment is detached, and preferences is
        // only usable from this point on.
        preferences = Preferences(activity!!.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the container only supplies layout params and the fragment
        // manager attaches the view itself.
        return inflater.inflate(layout, container, false)
    }

    abstract val layout: Int

    val tracks: List<Track>?
        get() = listOfTracks

    val viewPager: ViewPager?
        get() = mainActivity?.viewPager

    val mediaService: MediaService?
        get() = mainActivity?.mediaService


    // Unwraps the context chain until the hosting MainActivity is found
    val mainActivity: MainActivity?
        get() {

        var context: Context? = context
        // The loop stops at the first context that is not a ContextWrapper, so a chain with no
        // MainActivity in it, or a null context, ends with null.
        while (context is ContextWrapper) {
            if (context is MainActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    abstract fun onShown(position: Int)

    // The support library's Fragment has no requireView; PlayerFragment reads its views through it.
    fun requireView(): View = view ?: throw IllegalStateException("$this has no view")

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions stay active past onDestroyView and are disposed only here.
        disposable.dispose()
    }
}
