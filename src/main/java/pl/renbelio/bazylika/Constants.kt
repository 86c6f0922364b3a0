/*
 * Holds the shared string constants: remote content addresses, a routes JSON path relative to the
 * unpacked maps archive, the maps archive file name, and the keys under which values are kept in
 * preferences.
 */
package pl.renbelio.bazylika

object Constants {

    const val BASE_URL = "http://maker.example"

    const val URL = "http://maker.example/soft/app/bazylika/"

    const val ROUTES_FILE = "Maps/Maps/Routes.json"

    const val ZIP_URL = ""

    /**
     * Preference keys used with the preferences helper; LanguageActivity and SelectScreenActivity
     * read and write through them.
     */
    const val USERLANG = "userLang"
    const val POSTLISTARRAY = "PostListArray"
    const val ITEMLISTARRAY = "ItemListArray"
    const val LANGUAGELISTARRAY = "LanguageListArray"
    const val CONTENT_FOLDER = "contentFolder"
    const val USERROUTE = "userRoute"
    const val LINKOPEN = "LinkOpen"
    const val ISOFFLINE = "IsOffline"
    const val LANGID = "LANGID"
    const val ROUTESLIST = "routesList"
    const val ROUTECOUNT = "routeCount"

    const val MAPS_ZIP_FILE = "Maps.zip"

}
