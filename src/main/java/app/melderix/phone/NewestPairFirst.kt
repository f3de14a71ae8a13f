/*
 * Orders pairs by their Long first component descending, ignoring the second.
 */
package app.melderix.phone

class NewestPairFirst : Comparator<Pair<Long, Any>> {
    override fun compare(o1: Pair<Long, Any>, o2: Pair<Long, Any>): Int =
        compareValues(o2.first, o1.first)
}
