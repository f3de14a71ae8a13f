/*
 * Orders media by their added field descending, largest value first.
 */
package app.melderix.phone

import app.melderix.common.Media

class NewestFirst : Comparator<Media> {
    override fun compare(o1: Media, o2: Media): Int =
        compareValues(o2.added, o1.added)
}
