/*
 * Stand-in for what the Gradle-only Kotlin Android Extensions plugin generates for
 * activity_main.xml: the view that MainActivity reads as view_pager, looked up by its id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.view.ViewPager
import pl.renbelio.bazylika.R

val Activity.view_pager: ViewPager
    get() = findViewById(R.id.view_pager)
