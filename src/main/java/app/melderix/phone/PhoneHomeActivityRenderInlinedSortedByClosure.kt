package app.melderix.phone

import app.melderix.common.Media

import kotlin.comparisons.compareValues

class PhoneHomeActivityRenderInlinedSortedByClosure : Comparator<Media> {
    override fun compare(o1: Media, o2: Media): Int = compareValues(
        o1.displayTitle.lowercase(),
        o2.displayTitle.lowercase())
}
