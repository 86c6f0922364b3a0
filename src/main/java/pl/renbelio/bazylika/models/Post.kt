/*
 * Holds one post's title, description, poster, link, createdAt text and integer type code.
 */
package pl.renbelio.bazylika.models

class Post(
        val id: Int = 0,
        val title: String = "",
        val description: String = "",
        val poster: String = "",
        val link: String = "",
        val createdAt: String = "",
        val type: Int = 0
)
