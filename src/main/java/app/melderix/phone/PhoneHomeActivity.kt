package app.melderix.phone

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.melderix.common.Api
import app.melderix.common.Format
import app.melderix.common.Images
import app.melderix.common.Media
import app.melderix.common.MyList
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress

/**
 * Home: asks for video access, starts sharing, then shows the phone's own library as a hero
 * and rows of tiles. Chips narrow the feed to movies, shows or My List.
 */
class PhoneHomeActivity : Activity() {

    // Video access first: onRequestPermissionsResult decides on it. The notification holds sharing's Stop.
    private val perms = if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS)
                        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    private val chips = intArrayOf(R.id.chipMovies, R.id.chipShows, R.id.chipList)
    private var filter = 0      // a chip's id, 0 = everything
    private var loaded = false
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Progress.init(this)
        Images.init(this)
        Shared.init(this)
        setContentView(R.layout.activity_phone_home)

        list = findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.addOnScrollListener(TopBarShade(findViewById(R.id.topBar)))
        for (c in chips) findViewById<View>(c).setOnClickListener {
            filter = if (filter == c) 0 else c
            for (o in chips) findViewById<View>(o).isSelected = o == filter
            render()
        }
        findViewById<View>(R.id.settings).setOnClickListener { settings() }
        findViewById<View>(R.id.remote).setOnClickListener { startActivity(Intent(this, RemoteActivity::class.java)) }

        Thread {
            if (TvLink.find(this) != null) runOnUiThread {
                findViewById<TextView>(R.id.tvStatus).text = "📺  ${TvLink.name}"
                findViewById<View>(R.id.remote).visibility = View.VISIBLE
            }
        }.start()

        if (checkSelfPermission(perms[0]) == PackageManager.PERMISSION_GRANTED) startSharing()
        else requestPermissions(perms, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startSharing()
        else showEmpty("MeldeRix needs your videos", "Allow access to videos to share them with your TV.")
    }

    override fun onResume() {
        super.onResume()
        if (loaded) load()   // progress, My List and new metadata show on return
    }

    private fun startSharing() {
        StreamService.start(this)
        Api.base = "http://127.0.0.1:${StreamService.PORT}"
        load()
    }

    private fun load(refresh: Boolean = false) {
        if (Api.items.isEmpty()) findViewById<View>(R.id.spinner).visibility = View.VISIBLE
        Thread {
            // The server may still be starting.
            var ok = false
            for (i in 0 until 20) { ok = Api.loadLibrary(refresh); if (ok) break; Thread.sleep(250) }
            runOnUiThread {
                loaded = true
                findViewById<View>(R.id.spinner).visibility = View.GONE
                if (!ok || Api.items.isEmpty())
                    showEmpty("No videos found", "Movies and episodes of 10 minutes or more on this phone show up here.")
                else render()
            }
        }.start()
    }

    private fun showEmpty(title: String, text: String) {
        findViewById<TextView>(R.id.emptyTitle).text = title
        findViewById<TextView>(R.id.emptyText).text = text
        findViewById<View>(R.id.empty).visibility = View.VISIBLE
        list.visibility = View.GONE
    }

    private fun render() {
        if (Api.items.isEmpty()) return
        findViewById<View>(R.id.empty).visibility = View.GONE
        list.visibility = View.VISIBLE
        val all = Api.items
        val movies = if (filter == 0 || filter == R.id.chipMovies) Api.movies() else emptyList()
        val shows = if (filter == 0 || filter == R.id.chipShows) Api.shows() else emptyList()
        val rows = ArrayList<Pair<String, List<Media>>>()
        if (filter == 0) rows += "Continue watching" to Progress.inProgress(all)
        if (filter == 0 || filter == R.id.chipList) rows += "My List" to MyList.items(all)
        // A show stands as its first episode; its tile opens the show.
        val recent = (movies.sortedWith(NewestFirst()).map { it.added to it } +
            shows.map { it.latestAdded to it.first })
            .sortedWith(NewestPairFirst()).map { it.second }
        rows += "Recently added" to recent
        rows += "Movies A–Z" to movies.sortedWith(ByTitle())
        rows += "Shows A–Z" to shows.map { it.first }.sortedWith(ByTitle())
        rows += genreRows(recent)
        val feed = rows.filter { it.second.isNotEmpty() }
        list.adapter = FeedAdapter((recent.firstOrNull() ?: feed.firstOrNull()?.second?.first()), feed)
    }

    // One row per leading genre, most titles first.
    private fun genreRows(titles: List<Media>): List<Pair<String, List<Media>>> =
        GenreGrouping(titles.flatMap { it.genres }).eachCount().entries
            .sortedWith(MostTitlesFirst()).take(6)
            .map { (g, _) -> g to titles.filter { g in it.genres } }

    private fun open(m: Media) {
        startActivity(Intent(this, PhoneDetailActivity::class.java).apply {
            if (m.isEpisode) putExtra("show", m.showKey) else putExtra("id", m.id)
        })
    }

    private fun play(m: Media) {
        val queue = if (!m.isEpisode) listOf(m)
                    else Api.shows().first { it.key == m.showKey }.episodes.dropWhile { it.id != m.id }
        PlayerActivity.start(this, queue.map { it.id }.toLongArray(), 0)
    }

    // Shared folders and the TMDB key; the library reloads after.
    private fun settings() {
        Thread {
            val lib = Shared.library
            val folders = lib.folders()
            val shared = lib.sharedFolders()
            runOnUiThread {
                val checked = BooleanArray(folders.size) { folders[it].first in shared }
                val key = EditText(this).apply { hint = "TMDB API key"; setText(Shared.metadata.key) }
                AlertDialog.Builder(this)
                    .setTitle("Shared folders")
                    .setMultiChoiceItems(folders.map { "${it.first} (${it.second})" }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
                    .setView(key)
                    .setPositiveButton("Save") { _, _ ->
                        Shared.metadata.key = key.text.toString()
                        lib.setSharedFolders(folders.filterIndexed { i, _ -> checked[i] }.map { it.first }.toSet())
                        load(refresh = true)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }.start()
    }

    private inner class FeedAdapter(val hero: Media?, val rows: List<Pair<String, List<Media>>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val offset = if (hero != null) 1 else 0
        override fun getItemCount() = rows.size + offset
        override fun getItemViewType(position: Int) = if (position < offset) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0)
                HeroHolder(inflater.inflate(R.layout.item_phone_hero, parent, false))
            else RowHolder(inflater.inflate(R.layout.item_phone_row, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            if (position < offset) {
                val m = hero!!
                val image = v.findViewById<ImageView>(R.id.heroImage)
                image.background = Format.placeholder(m.displayTitle)
                Images.load(image, m.landscape(1080), 1080, Api.thumb(m.id, 1080))
                v.findViewById<TextView>(R.id.heroTitle).text = m.displayTitle
                v.findViewById<TextView>(R.id.heroMeta).text = m.metaLine()
                v.findViewById<View>(R.id.heroPlay).setOnClickListener { play(m) }
                image.setOnClickListener { open(m) }
                return
            }
            val (title, items) = rows[position - offset]
            v.findViewById<TextView>(R.id.rowTitle).text = title
            v.findViewById<RecyclerView>(R.id.rowList).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = TileAdapter(items)
            }
        }
    }

    private inner class TileAdapter(val items: List<Media>) : RecyclerView.Adapter<TileHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

        override fun onBindViewHolder(holder: TileHolder, position: Int) {
            val m = items[position]
            val v = holder.itemView
            val image = v.findViewById<ImageView>(R.id.posterImage)
            image.background = Format.placeholder(m.displayTitle, 8f)
            // The title shows until the poster arrives, and stays where there is none.
            val title = v.findViewById<TextView>(R.id.posterTitle).apply { text = m.displayTitle; visibility = View.VISIBLE }
            Images.load(image, m.poster?.let { Api.tmdb(it, "w342") }, 342) { ok -> if (ok) title.visibility = View.GONE }
            v.findViewById<View>(R.id.posterBadge).visibility = if (m.is4k) View.VISIBLE else View.GONE
            val frac = if (Progress.watched(m.id)) 0f else Progress.fraction(m.id)
            v.findViewById<View>(R.id.posterProgress).visibility = if (frac > 0.01f) View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.posterShade).visibility = if (frac > 0.01f) View.VISIBLE else View.GONE
            val fill = v.findViewById<View>(R.id.posterProgressFill)
            fill.layoutParams = fill.layoutParams.apply { width = (v.layoutParams.width * frac).toInt() }
            v.findViewById<View>(R.id.poster).setOnClickListener { open(m) }
        }
    }
}
