package app.melderix.common

// One TV show and its episodes.
data class Show(val key: String, val episodes: List<Media>) {
    val first get() = episodes.first()
    val name get() = first.displayTitle
    val latestAdded get() = episodes.maxOf { it.added }
}
