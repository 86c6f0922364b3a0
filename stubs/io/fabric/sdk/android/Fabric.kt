/*
 * Stand-in for Fabric (io.fabric.sdk.android, with Crashlytics), a crash-reporting service that no
 * registry here serves: it accepts the app's start call and reports nothing.
 */
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

class Fabric private constructor() {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit) = Fabric()
    }
}
