package app.melderix.phone

import kotlin.comparisons.compareValues

class PhoneHomeActivityRenderInlinedSortedByDescendingClosure2 : Comparator<Pair<Long, Any>> {
    override fun compare(o1: Pair<Long, Any>, o2: Pair<Long, Any>): Int =
        compareValues(o2.first, o1.first)
}
