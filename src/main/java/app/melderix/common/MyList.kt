package app.melderix.common

/** « Ma liste » — réplique côté client, synchronisée avec le serveur à chaque bascule. */
object MyList {
    @Volatile private var ids: Set<Long> = emptySet()
    fun contains(id: Long) = id in ids
    fun replace(set: Set<Long>) { ids = set }
    fun items(all: List<Media>) = all.filter { it.id in ids }
    fun toggle(id: Long): Boolean {
        val on = id !in ids
        ids = if (on) ids + id else ids - id
        Api.send("/api/mylist?id=$id&on=${if (on) 1 else 0}")
        return on
    }
}
