// Stand-in for the device's MediaStore (not part of the app): a ContentProvider for the "media" authority
// that lists the video files under a folder of this machine (the setting melderix.videos) with the
// MediaStore.Video columns Library reads, and opens them for reading. Duration, width and height come
// from an MP4's header, else 0. Registered by the start and by the tests, never by the app.
package app.melderix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Video.Media
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.Robolectric

class MediaStoreStub : ContentProvider() {
    companion object {
        private val MIME = mapOf("mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska",
            "webm" to "video/webm", "avi" to "video/x-msvideo", "mov" to "video/quicktime", "ts" to "video/mp2t")

        fun register(folder: File) {
            System.setProperty("melderix.videos", folder.path)
            Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        }
    }

    private fun files() = File(System.getProperty("melderix.videos") ?: ".").walk()
        .filter { it.isFile && it.extension.lowercase() in MIME }.sortedByDescending { it.lastModified() }.toList()

    private fun id(f: File) = f.path.hashCode().toLong() and 0xffffffffL

    /**
     * Selection, its args and the sort are ignored, so every video under the folder comes back
     * newest first, whereas MediaStore filters by the selection and orders by the sort given.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Media._ID, Media.DISPLAY_NAME)).apply {
            for (f in files()) {
                val (dur, w, h) = probe(f)
                val row = mapOf(Media._ID to id(f), Media.DISPLAY_NAME to f.name, Media.DURATION to dur,
                    Media.SIZE to f.length(), Media.WIDTH to w, Media.HEIGHT to h,
                    Media.MIME_TYPE to MIME[f.extension.lowercase()], Media.DATE_ADDED to f.lastModified() / 1000,
                    Media.BUCKET_DISPLAY_NAME to f.parentFile?.name)
                addRow(columnNames.map { row[it] })
            }
        }

    /**
     * The mode is ignored and the file always opens read-only, unlike MediaStore, which honors the
     * requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files().first { id(it) == ContentUris.parseId(uri) }, ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * getType gives null here, while MediaStore returns the item's MIME type; insert gives null,
     * and update and delete change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    // Duration (ms) from moov/mvhd and the largest track size from moov/trak/tkhd; 0 where not an MP4.
    private fun probe(f: File): Triple<Long, Int, Int> {
        var dur = 0L; var w = 0; var h = 0
        runCatching {
            RandomAccessFile(f, "r").use { r ->
                fun walk(from: Long, to: Long) {
                    var p = from
                    while (p + 8 <= to) {
                        r.seek(p)
                        var size = r.readInt().toLong() and 0xffffffffL
                        val type = String(ByteArray(4).also { r.readFully(it) }, Charsets.ISO_8859_1)
                        if (size == 1L) size = r.readLong() else if (size == 0L) size = to - p
                        if (size < 8) return
                        val v = if (type == "mvhd" || type == "tkhd") r.readInt() ushr 24 else 0
                        when (type) {
                            "moov", "trak" -> walk(p + 8, p + size)
                            "mvhd" -> {
                                r.skipBytes(if (v == 1) 16 else 8)
                                val scale = r.readInt()
                                dur = (if (v == 1) r.readLong() else r.readInt().toLong() and 0xffffffffL) * 1000 / scale
                            }
                            "tkhd" -> {
                                r.skipBytes(if (v == 1) 84 else 72)
                                w = maxOf(w, r.readInt() ushr 16); h = maxOf(h, r.readInt() ushr 16)
                            }
                        }
                        p += size
                    }
                }
                walk(0, r.length())
            }
        }
        return Triple(dur, w, h)
    }
}
