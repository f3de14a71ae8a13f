/*
 * Orders map entries by their Int value, highest value first.
 */
package app.melderix.phone

class MostTitlesFirst : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>) =
        compareValues(b.value, a.value)
}
