/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android), a crash-reporting service that no
 * registry here serves: a kit that Fabric's stand-in accepts and that reports nothing.
 */
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
