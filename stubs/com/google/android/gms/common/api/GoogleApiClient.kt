/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms:play-services-base),
 * which works only through the Google Play services app on a device: it takes the app's calls and
 * connects to nothing. The location stand-in beside it needs no client.
 */
package com.google.android.gms.common.api

import android.content.Context

class Api

class GoogleApiClient private constructor() {

    fun connect() {}
    fun disconnect() {}

    class Builder(context: Context) {
        fun addApi(api: Api) = this
        fun build() = GoogleApiClient()
    }
}
