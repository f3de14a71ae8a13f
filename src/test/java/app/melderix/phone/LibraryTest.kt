/*
 * Checks that TitleParser splits release-style file names into title, year, show, season and
 * episode, and that Library counts long videos per folder, lists each title once and keeps to the
 * shared-folder set.
 */
package app.melderix.phone

import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Test

class LibraryTest : PhoneTest() {
    @Test fun fileNamesGiveTitleYearShowSeasonEpisode() {
        fun p(name: String) = TitleParser.parse(name).run { listOf(title, year, show, season, episode) }
        assertEquals(listOf("The Matrix", 1999, null, null, null), p("The.Matrix.1999.1080p.BluRay.mkv"))
        assertEquals(listOf("Cats in the Bag", null, "Breaking Bad", 1, 2), p("Breaking.Bad.S01E02.Cats.in.the.Bag.720p.mkv"))
        // A name in the NxMM form with no episode title is expected to get "Episode 2" as its
        // title.
        assertEquals(listOf("Episode 2", null, "The Office", 3, 2), p("The_Office_3x02.mp4"))
        assertEquals(listOf("Inception", 2010, null, null, null), p("Inception (2010).mkv"))
        assertEquals(listOf("2001 A Space Odyssey", 1968, null, null, null), p("2001.A.Space.Odyssey.1968.mkv"))
        assertEquals(listOf("Big Buck Bunny", null, null, null, null), p("Big.Buck.Bunny.720p.x264-GRP.mp4"))
    }

    @Test fun longFormVideosOncePerNameAndSizeFromSharedFolders() {
        video("Movies/Sintel.2010.mp4")
        video("Movies/Trailer.mp4", "clip.mp4")
        video("Backup/Sintel.2010.mp4")
        // A 300 MiB file of zeros, not a copy of a sample, is still expected to be listed, as "Big
        // Rip".
        RandomAccessFile(File(tmp.root, "Movies/Big.Rip.mkv"), "rw").use { it.setLength(300L shl 20) }
        video("Camera/Holiday.mp4")
        val lib = Library(app)
        // Movies counts 2 because the 10 s trailer is left out, and Backup still counts its copy
        // of Sintel although videos() lists Sintel once.
        assertEquals(mapOf("Movies" to 2, "Backup" to 1, "Camera" to 1), lib.folders().toMap())
        assertEquals(listOf("Big Rip", "Holiday", "Sintel"), lib.videos().map { it.title }.sorted())
        lib.setSharedFolders(setOf("Movies"))
        assertEquals(listOf("Big Rip", "Sintel"), lib.videos().map { it.title }.sorted())
    }
}
