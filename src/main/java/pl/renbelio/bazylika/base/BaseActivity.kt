/*
 * Gives a FragmentActivity AppCompat behaviour by passing content views, title, menu inflation,
 * action bar access and lifecycle events to an AppCompatDelegate. Most overrides call super first
 * and then the delegate, but setContentView, addContentView, getMenuInflater and
 * invalidateOptionsMenu go only to the delegate. onCreate must set up the delegate before
 * super.onCreate runs. Subclasses share a Preferences instance, usable once onCreate has run, and
 * a CompositeDisposable that is disposed in onDestroy.
 */
package pl.renbelio.bazylika.base

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.FragmentActivity
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.bazylika.data.Preferences

@SuppressLint("Registered")
open class BaseActivity : FragmentActivity() {

    private var delegate: AppCompatDelegate? = null
    protected lateinit var preferences: Preferences
    protected val disposable = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory has to be installed before super.onCreate, because views inflated
        // before that point would not get the delegate's replacement widgets.
        getDelegate().installViewFactory()
        getDelegate().onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        // Assigned after super.onCreate, so a subclass can read preferences only after its own
        // call to super.onCreate has returned.
        preferences = Preferences(applicationContext)

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getDelegate().onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        getDelegate().onPostResume()
    }

    /**
     * The platform setContentView is skipped so that the delegate places the layout in its own
     * decor.
     */
    override fun setContentView(@LayoutRes layoutResID: Int) {
        getDelegate().setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        getDelegate().setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().addContentView(view, params)
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        // Keeps the delegate's action bar title in step with the activity title.
        getDelegate().setTitle(title)
    }

    /**
     * Returns null when the delegate has no action bar to offer.
     */
    fun getSupportActionBar(): ActionBar? {
        return getDelegate().supportActionBar
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getDelegate().onConfigurationChanged(newConfig)
    }

    override fun getMenuInflater(): MenuInflater {
        return getDelegate().menuInflater
    }

    override fun invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu()
    }

    override fun onStop() {
        super.onStop()
        getDelegate().onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        getDelegate().onDestroy()
        // Once disposed, a CompositeDisposable disposes at once anything added to it later, so
        // subscriptions made after onDestroy never run.
        disposable.dispose()
    }

    // Lazily created AppCompat delegate that provides AppCompat features on a FragmentActivity
    private fun getDelegate(): AppCompatDelegate {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null)
        }
        return delegate!!
    }
}
