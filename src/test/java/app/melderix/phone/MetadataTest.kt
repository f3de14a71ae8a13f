/*
 * Checks that TMDB lookups wait for a key: with the app pointed at TmdbStub and three videos
 * shared, nothing is asked until Shared.metadata.key is set, and then a later library load carries
 * genres, rating and episode details for the two titles the catalog knows.
 */
package app.melderix.phone

import app.melderix.common.Api
import app.melderix.stubs.Host
import app.melderix.stubs.TmdbStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MetadataTest : PhoneTest() {
    @Test fun tmdbDetailsComeWithALaterLoadOnceAKeyIsSet() = TmdbStub().use { tmdb ->
        app.getSharedPreferences("tmdb", 0).edit().putString("base", tmdb.base).commit()
        video("Movies/Sintel.2010.mp4")
        video("TV/Harbor.Lights.S01E02.mp4")
        video("Movies/Home.Video.2003.mp4")
        share()
        // Half a second with nothing to wait for, so a lookup made without a key would have
        // reached TmdbStub by now.
        Host.until(500) { false }
        assertTrue(tmdb.asked.isEmpty())   // no key, no lookup
        Shared.metadata.key = "k"
        // Loads are repeated because the details arrive in the background after the key is set.
        assertTrue(Host.until { Api.loadLibrary() && Api.items.count { it.niceTitle != null } == 2 })
        val movie = Api.items.first { it.title == "Sintel" }
        assertEquals(listOf("Animation", "Adventure"), movie.genres)
        assertEquals(7.1, movie.rating, 0.01)
        val ep = Api.items.first { it.isEpisode }
        assertEquals(listOf("Harbor Lights", "Low Tide", "/harbor-102.jpg"), listOf(ep.displayTitle, ep.episodeTitle, ep.still))
        assertNull(Api.items.first { it.title == "Home Video" }.niceTitle)   // not in the catalog
    }
}
