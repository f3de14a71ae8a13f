/*
 * Turns one catalogue JSON object into an immutable record and derives the labels and image URLs
 * shown for it. from() reads top-level fields plus an optional nested "meta" object, and treats
 * blank or literal "null" strings as absent. The derived properties (is4k, displayTitle,
 * episodeLabel, showKey) are recomputed on every access. landscape() and metaLine() build their
 * output from those fields, handing image paths to Api.
 */
package app.melderix.common

import org.json.JSONObject

/** Item du catalogue. */
data class Media(
    val id: Long, val file: String, val title: String, val year: Int?,
    val isEpisode: Boolean, val show: String?, val season: Int?, val episode: Int?,
    val durationMs: Long, val size: Long, val width: Int, val height: Int,
    val hdr: Boolean, val added: Long,
    // Métadonnées TMDB.
    val niceTitle: String?, val overview: String?,
    val poster: String?, val backdrop: String?, val still: String?,
    val rating: Double, val genres: List<String>,
    // Titre et résumé d'un épisode, sinon null.
    val episodeTitle: String?, val episodeOverview: String?,
) {
    /**
     * Either dimension or a name token is enough: 3840x1600 passes on width, and a 1920x1080 file
     * named "x.2160p.mkv" passes on the regex, which is rebuilt on each call.
     */
    val is4k: Boolean get() = width >= 3200 || height >= 1800 || Regex("(?i)\\b(2160p|4k|uhd)\\b").containsMatchIn(file)

    /** Titre propre prêt à afficher (TMDB, sinon title serveur). */
    val displayTitle: String get() = when {
        // For an episode the show name comes before the raw server title, so all episodes of a
        // show without TMDB data share one title.
        isEpisode -> niceTitle ?: show ?: title
        else -> niceTitle ?: title
    }

    /** Libellé d'un épisode : "S1:E2  Titre de l'épisode". */
    val episodeLabel: String get() {
        // A missing season reads as 1 and a missing episode as 0. For example, season 2, no
        // episode and no episodeTitle with title "Pilot" give "S2:E0  Pilot".
        val s = season ?: 1
        val e = episode ?: 0
        val name = episodeTitle ?: title
        return "S$s:E$e  $name"
    }

    /** Fond « paysage » de la carte : still d'épisode sinon backdrop série/film, sinon vignette. */
    fun landscape(w: Int): String = when {
        // Size tiers: w=500 picks w300 and w=501 picks w780. For a backdrop, w=800 picks w780 and
        // w=801 picks w1280. A movie never uses still.
        isEpisode && !still.isNullOrBlank() -> Api.tmdb(still, if (w <= 500) "w300" else "w780")
        !backdrop.isNullOrBlank() -> Api.tmdb(backdrop, if (w > 800) "w1280" else "w780")
        else -> Api.thumb(id, w)
    }

    /**
     * The year is left out for episodes. The 0.1 threshold hides the 0.0 default rating. The
     * rating is formatted with the default locale, so 7.25 can print as "7,3".
     */
    fun metaLine(): String = buildList {
        if (!isEpisode) year?.let { add(it.toString()) }
        if (durationMs > 0) add(Format.duration(durationMs))
        if (rating > 0.1) add("★ %.1f".format(rating))
        if (is4k) add("4K"); if (hdr) add("HDR")
    }.joinToString("   ·   ")

    /** Clé de regroupement d'une série (nom normalisé, sinon nom du fichier). */
    val showKey: String get() = (show ?: file).lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    companion object {
        fun from(o: JSONObject): Media {
            val m = o.optJSONObject("meta")
            // The optString result is filtered, so a missing, blank or "null" meta value becomes
            // null.
            fun s(k: String): String? = m?.optString(k)?.takeIf { it.isNotBlank() && it != "null" }
            fun arr(k: String): List<String> = m?.optJSONArray(k)
                ?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
            // A season or episode key that is present but not numeric yields 0, not null. Without
            // meta, rating is 0.0 and genres is empty.
            return Media(
                id = o.getLong("id"), file = o.optString("file"), title = o.optString("title"),
                year = o.optInt("year").takeIf { it > 0 } ?: s("year")?.toIntOrNull(),
                isEpisode = o.optString("kind") == "episode",
                show = o.optString("show").takeIf { it.isNotBlank() && it != "null" },
                season = if (o.has("season")) o.optInt("season") else null,
                episode = if (o.has("episode")) o.optInt("episode") else null,
                durationMs = o.optLong("durationMs"), size = o.optLong("size"),
                width = o.optInt("width"), height = o.optInt("height"),
                hdr = o.optBoolean("hdr"), added = o.optLong("added"),
                niceTitle = s("name"), overview = s("overview"),
                poster = s("poster"), backdrop = s("backdrop"), still = s("still"),
                rating = m?.optDouble("rating", 0.0) ?: 0.0, genres = arr("genres"),
                episodeTitle = s("episodeTitle"), episodeOverview = s("episodeOverview"),
            )
        }
    }
}
