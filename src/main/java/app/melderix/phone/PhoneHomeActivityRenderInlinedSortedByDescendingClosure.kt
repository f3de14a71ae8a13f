package app.melderix.phone

import app.melderix.common.Media

import kotlin.comparisons.compareValues

class PhoneHomeActivityRenderInlinedSortedByDescendingClosure : Comparator<Media> {
    override fun compare(o1: Media, o2: Media): Int =
        compareValues(o2.added, o1.added)
}
