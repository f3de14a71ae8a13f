/*
 * Shows one movie or one show, picked from the "id" and "show" intent extras. If neither resolves,
 * the activity closes at once. onCreate sizes the hero and calls bindStatic once for text and
 * images that stay fixed. onResume calls bindDynamic each time, so coming back from the player
 * refreshes the play pick, queue, progress and toggles, and for a show it also rebuilds the
 * episode rows through bindEpisodes. When both extras resolve, media supplies the static fields
 * while the show still drives the queue and the episode list.
 */
package app.melderix.phone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import app.melderix.common.Api
import app.melderix.common.Format
import app.melderix.common.Images
import app.melderix.common.Media
import app.melderix.common.MyList
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import app.melderix.common.Show

/**
 * Title detail for a movie OR a show.
 *
 * For a show, play queues the chosen episode and every episode after it.
 */
class PhoneDetailActivity : Activity() {

    /**
     * Set only when the "id" extra is non-negative and Api.byId finds it; when present it wins
     * over the show's first episode in bindStatic and for My List.
     */
    private var media: Media? = null
    /**
     * When non-null, bindDynamic takes the show branch even if media is also set.
     */
    private var show: Show? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are initialised here, before bindStatic and bindDynamic call into them.
        Progress.init(this)
        Images.init(this)
        setContentView(R.layout.activity_phone_detail)

        val id = intent.getLongExtra("id", -1L)
        media = if (id >= 0) Api.byId(id) else null
        val showKey = intent.getStringExtra("show")
        // An unknown key gives null from firstOrNull, the same as having no show extra.
        show = showKey?.let { key -> Api.shows().firstOrNull { it.key == key } }

        // Later code uses !! on show whenever media is null, which relies on this early exit.
        if (media == null && show == null) { finish(); return }

        findViewById<View>(R.id.back).setOnClickListener { finish() }

        // Keep the back arrow clear of the status bar.
        val hero = findViewById<View>(R.id.backdropBox)
        // Each inset delivery moves the back button down by the top system inset; the insets are
        // returned unchanged.
        hero.setOnApplyWindowInsetsListener { _, insets ->
            findViewById<View>(R.id.back).translationY = insets.systemWindowInsetTop.toFloat()
            insets
        }

        // The hero is a 16:9 shape decided by knowing the width — do it in code.
        hero.post {
            hero.layoutParams = hero.layoutParams.apply {
                // Integer maths, e.g. a width of 1080 gives 1080*9/16 = 607, plus 24 = 631.
                height = hero.width * 9 / 16 + 24
            }
            hero.requestLayout()
        }

        // Only fixed fields are bound here; onResume, which follows onCreate, binds the rest.
        bindStatic()
    }

    override fun onResume() {
        super.onResume()
        if (media != null || show != null) bindDynamic()
    }

    /** Everything that never changes while we sit here. */
    private fun bindStatic() {
        // The !! cannot fail here, because onCreate finishes whenever both media and show are
        // null.
        val m = media ?: show!!.first

        findViewById<View>(R.id.backdrop).background = Format.placeholder(
            show?.name ?: m.displayTitle
        )

        Images.load(
            findViewById(R.id.backdrop), m.landscape(1080), 1080, Api.thumb(m.id, 1080)
        )

        // For a show, the show name replaces the first episode's own title.
        findViewById<TextView>(R.id.title).text = show?.name ?: m.displayTitle
        findViewById<TextView>(R.id.overview).text = m.overview.orEmpty()
        // A null or blank overview hides the view instead of leaving an empty gap.
        findViewById<TextView>(R.id.overview).visibility =
            if (m.overview.isNullOrBlank()) View.GONE else View.VISIBLE

        // Example: genres Drama and Crime give "Genres: Drama, Crime"; an empty list gives "".
        findViewById<TextView>(R.id.genres).text =
            if (m.genres.isEmpty()) "" else "Genres: " + m.genres.joinToString(", ")

        val s = show
        if (s != null) {
            // Counts distinct non-null season numbers, so episodes with no season are left out.
            val seasons = s.episodes.mapNotNull { it.season }.distinct().size
            // listOfNotNull drops missing parts, e.g. a 2-season, 10-episode show with no year and
            // no 4K reads "2 Seasons   10 Episodes"; a single season is not mentioned.
            findViewById<TextView>(R.id.meta).text = listOfNotNull(
                m.year?.toString(),
                if (seasons > 1) "$seasons Seasons" else null,
                "${s.episodes.size} Episodes",
                if (s.episodes.any { it.is4k }) "4K" else null
            ).joinToString("   ")

            // Everything before the last '/', or the whole path when it has no '/'.
            findViewById<TextView>(R.id.fileInfo).text =
                s.first.file.substringBeforeLast('/')
            // bindDynamic wires the watched toggle only when media is non-null.
            findViewById<View>(R.id.watched).visibility = View.GONE
        } else {
            // Turns the "   ·   " separators from metaLine into plain triple spaces.
            findViewById<TextView>(R.id.meta).text = m.metaLine()
                .replace("   ·   ", "   ")

            // Added only for a positive width, e.g. "   1920×1080".
            val res = if (m.width > 0) "   ${m.width}×${m.height}" else ""
            findViewById<TextView>(R.id.fileInfo).text =
                m.file + "\n" + Format.size(m.size) + res
        }
    }

    /** Everything that can change after coming back from the player. */
    private fun bindDynamic() {
        val s = show
        val m: Media
        val queue: LongArray     // what Play, Restart and Play on TV start from

        if (s != null) {
            // The episode in progress, else the first unwatched one, else the first.
            m = s.episodes.firstOrNull { Progress.resumeAt(it.id) > 0 }
                ?: s.episodes.firstOrNull { !Progress.watched(it.id) }
                ?: s.first

            // Drops the episodes before m, so picking the third of five episodes queues episodes 3
            // to 5 in list order.
            queue = s.episodes.dropWhile { it.id != m.id }.map { it.id }.toLongArray()
            // Rebuilt on every resume so watched flags and progress bars stay current.
            bindEpisodes(s)
        } else {
            // The !! holds because onCreate finishes when both media and show are null.
            m = media!!
            queue = longArrayOf(m.id)
        }

        // A positive value switches the label to Resume and shows the progress box and Restart.
        val resume = Progress.resumeAt(m.id)

        // ── buttons ──
        findViewById<TextView>(R.id.play).apply {
            // Example: season 1, episode 3 gives " S1:E3"; movies get no suffix.
            val label = if (s != null) " S${m.season}:E${m.episode}" else ""
            text = "▶  " + (if (resume > 0) "Resume" else "Play") + label
            // Index 0 of the queue is m itself.
            setOnClickListener { PlayerActivity.start(this@PhoneDetailActivity, queue, 0) }
        }

        findViewById<View>(R.id.progressBox).visibility =
            if (resume > 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.restart).visibility =
            if (resume > 0) View.VISIBLE else View.GONE

        if (resume > 0) {
            // When durationMs is unknown, the total is estimated as resume / fraction, with the
            // fraction floored at 0.01 so it never divides by zero. Example: 600000 ms at 0.25
            // gives 2400000 ms total, so 1800000 ms are left.
            val total = m.durationMs.takeIf { it > 0 } ?: (resume / Progress.fraction(m.id).coerceAtLeast(0.01f)).toLong()
            // Scales the fraction by 1000, e.g. 0.25 becomes 250.
            findViewById<ProgressBar>(R.id.progress).progress = (Progress.fraction(m.id) * 1000).toInt()
            findViewById<TextView>(R.id.left).text =
                Format.duration((total - resume).coerceAtLeast(0)) + " left"
        }

        findViewById<TextView>(R.id.restart).setOnClickListener {
            // Same queue and start index as Play; only the extra true argument differs.
            PlayerActivity.start(this, queue, 0, true)
        }

        // Hand playback to a MeldeRix TV on the same network, then open the remote.
        findViewById<TextView>(R.id.playTv).setOnClickListener {
            (it as TextView).text = "Finding your TV…"
            // The TV search and hand-off run off the main thread; the label and the result come
            // back through runOnUiThread.
            Thread {
                // && short-circuits, so play is tried only after find returns a TV; it gets the
                // same queue and resume position that Play uses.
                val linked = TvLink.find(this) != null &&
                    TvLink.play(this, queue, resume)
                runOnUiThread {
                    (it as TextView).text = "📺  Play on TV"
                    if (linked) startActivity(
                        Intent(this, RemoteActivity::class.java)
                    ) else Toast.makeText(
                        this,
                        "No MeldeRix TV found. Open MeldeRix on the TV once, on the same Wi-Fi.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }.start()
        }

        // My List acts on the movie itself, or on the show's first episode.
        val target = media ?: show!!.first
        // paint is a local function so the click handler can redraw the label after a toggle.
        findViewById<TextView>(R.id.myList).apply {
            fun paint() {
                listLabel(this, target.id)
            }
            paint()
            // Toggles first, then repaints from MyList.contains, so the label follows the stored
            // state.
            setOnClickListener { MyList.toggle(target.id); paint() }
        }

        // Only a resolved movie gets the handler; with media null the view stays as bindStatic
        // left it.
        media?.let { m -> findViewById<TextView>(R.id.watched).apply {
            fun paint() {
                watchedLabel(this, m)
            }
            paint()
            setOnClickListener { toggleWatched(m, this) }
        }}
    }

    private fun listLabel(v: TextView, id: Long) {
        // Each label is two lines: a symbol above the text.
        v.text = if (MyList.contains(id)) "✓\nIn My List" else "＋\nMy List"
    }

    private fun watchedLabel(v: TextView, m: Media) {
        v.text = if (Progress.watched(m.id)) "✓\nWatched" else "◯\nMark watched"
    }

    private fun toggleWatched(m: Media, v: TextView) {
        // Flips the current watched state and passes durationMs along with the new value.
        Progress.setWatched(m.id, !Progress.watched(m.id), m.durationMs)
        watchedLabel(v, m)
        bindDynamic()   // the play button and progress bar follow
    }

    /**
     * removeAllViews stops rows piling up each time bindDynamic runs again on resume.
     */
    private fun bindEpisodes(s: Show) {
        findViewById<View>(R.id.episodesTitle).visibility = View.VISIBLE
        val list = findViewById<LinearLayout>(R.id.episodes)
        list.removeAllViews()

        // Starts at -1, which no season value equals, so the first episode always opens a header;
        // null seasons also differ from it.
        var lastSeason: Int? = -1
        val multiSeason = s.episodes.mapNotNull { it.season }.distinct().size > 1

        for (ep in s.episodes) {
            // A header appears whenever the season changes from the previous episode, so episodes
            // out of season order produce repeated headers.
            if (multiSeason && ep.season != lastSeason) {
                lastSeason = ep.season
                val header = TextView(this).apply {
                    // A null season is labelled Season 1.
                    text = "Season ${ep.season ?: 1}"
                    textSize = 15f
                    setTextColor(0xFFE6E6E6.toInt())
                    // 16 dp converted to pixels, e.g. 48 px at density 3.
                    setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0, 4)
                }
                list.addView(header)
            }

            // The row takes the list's layout params but is not attached here; addView at the end
            // attaches it.
            val row = LayoutInflater.from(this).inflate(R.layout.item_phone_episode, list, false)
            row.findViewById<TextView>(R.id.epTitle).text =
                "${ep.episode ?: ""}. ${ep.episodeTitle ?: ep.title}"
            row.findViewById<TextView>(R.id.epMeta).text = listOfNotNull(
                ep.durationMs.takeIf { it > 0 }?.let { Format.duration(it) },
                if (ep.is4k) "4K" else null,
                if (Progress.watched(ep.id)) "Watched" else null
            ).joinToString("  •  ")

            // The overview is shown only when the episode has one; otherwise it keeps the layout's
            // visibility.
            ep.episodeOverview?.let {
                row.findViewById<TextView>(R.id.epOverview).apply { text = it; visibility = View.VISIBLE }
            }

            Images.load(row.findViewById(R.id.epImage), ep.landscape(320), 320, Api.thumb(ep.id, 320))

            val frac = Progress.fraction(ep.id)
            val bar = row.findViewById<View>(R.id.epProgress)
            val fill = row.findViewById<View>(R.id.epProgressFill)
            // The bar shows only above 1% progress and only when the episode is not marked
            // watched.
            bar.visibility = if (frac > 0.01f && !Progress.watched(ep.id)) View.VISIBLE else View.GONE
            // Set after layout so bar.width is measured, e.g. a 300 px bar at 0.4 gives a 120 px
            // fill.
            fill.post { fill.layoutParams = fill.layoutParams.apply {
                width = (bar.width * frac).toInt()
            }; fill.requestLayout() }

            // Queue this episode and every one after it.
            row.setOnClickListener {
                // Same dropWhile rule as bindDynamic, but it starts at the tapped episode rather
                // than the resume pick.
                val queue = s.episodes.dropWhile { e -> e.id != ep.id }.map { it.id }.toLongArray()
                PlayerActivity.start(this, queue, 0)
            }
            list.addView(row)
        }
    }
}
