/*
 * Orders media alphabetically by display title, ignoring letter case.
 */
package app.melderix.phone

import app.melderix.common.Media

class ByTitle : Comparator<Media> {
    override fun compare(o1: Media, o2: Media): Int = compareValues(
        o1.displayTitle.lowercase(),
        o2.displayTitle.lowercase())
}
