package app.melderix.phone

// Title, year, show, season and episode from a video's file name. Dots and underscores count as spaces;
// SxxEyy or NxNN marks an episode; a 19xx/20xx year ends a movie title; release tags are cut.
object TitleParser {
    class Parsed(val title: String, val year: Int?, val show: String?, val season: Int?, val episode: Int?)

    private val EPISODE = Regex("""(?i)\bS(\d{1,2}) ?E(\d{1,3})\b|\b(\d{1,2})x(\d{2,3})\b""")
    private val YEAR = Regex("""[(\[]?\b((?:19|20)\d\d)\b[)\]]?""")
    private val TAGS = Regex("""(?i)\b(2160p|1080p|720p|576p|480p|4k|uhd|hdr10|hdr|dv|bluray|blu-ray|bdrip|brrip|remux|web-?dl|webrip|web|hdtv|dvdrip|x26[45]|h ?26[45]|hevc|avc|aac|ac3|dts|10bit|proper|repack|extended)\b.*""")

    fun parse(fileName: String): Parsed {
        val name = fileName.substringBeforeLast('.').replace(Regex("[._]+"), " ").trim()
        EPISODE.find(name)?.let { m ->
            val season = (m.groups[1] ?: m.groups[3])!!.value.toInt()
            val episode = (m.groups[2] ?: m.groups[4])!!.value.toInt()
            val title = clean(name.substring(m.range.last + 1))
            return Parsed(title.ifEmpty { "Episode $episode" }, null, clean(name.substring(0, m.range.first)), season, episode)
        }
        // The last year that isn't the title's first word ("2001 A Space Odyssey 1968").
        val y = YEAR.findAll(name).lastOrNull { it.range.first > 0 }
        val title = clean(if (y != null) name.substring(0, y.range.first) else name)
        return Parsed(title.ifEmpty { name }, y?.groupValues?.get(1)?.toInt(), null, null, null)
    }

    private fun clean(s: String) =
        s.replace(TAGS, "").replace(Regex("""[\[\](){}]"""), " ").replace(Regex(" +"), " ").trim(' ', '-')
}
