/*
 * Groups strings by their own value, so identical genres share one key.
 */
package app.melderix.phone

class GenreGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
