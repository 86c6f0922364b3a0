/*
 * Holds one language's name, description, image, version number and folder name, all defaulted.
 */
package pl.renbelio.bazylika.models

class Language(
        val id: Int = 0,
        val name: String = "",
        val description: String = "",
        val image: String = "",
        val version: Int = 0,
        val folder: String = ""
)
