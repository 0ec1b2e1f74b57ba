/*
 * Wraps one ExoPlayer DownloadManager, its SimpleCache in files/downloads and its database
 * provider behind one instance per process, so every screen shares the same queue and cache.
 * downloadPlaylist queues requests. getPlaylistProgress later reads the download index back and
 * averages the matching entries, so callers poll for progress instead of receiving events.
 * Downloads run on a pool of two threads.
 */
package com.talvafen.panther.sdk.managers.downloader

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import java.io.File
import java.util.concurrent.Executors

/**
 * The app's downloads of tracks for offline use, over ExoPlayer's DownloadManager. A track's
 * download id is "albumId:trackId", so an album's downloads can be found in the download index.
 */
class BALExoDownloadManager private constructor(context: Context) {
    private val databaseProvider = StandaloneDatabaseProvider(context)
    /**
     * NoOpCacheEvictor never drops downloaded data to make room. SimpleCache permits only one
     * instance per folder at a time, which the singleton keeps to.
     */
    private val cache = SimpleCache(File(context.filesDir, "downloads"), NoOpCacheEvictor(), databaseProvider)

    // A new DownloadManager starts paused.
    private val downloadManager = DownloadManager(
        context, databaseProvider, cache, DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2)
    ).apply { resumeDownloads() }

    /** Queues a download for each track of the album. */
    fun downloadPlaylist(album: Album) {
        for (track in album.track_list) {
            // ExoPlayer updates a download whose id is already known instead of adding a second
            // one, so queuing an album again does not duplicate its tracks.
            downloadManager.addDownload(
                DownloadRequest.Builder("${album.id}:${track.id}", Uri.parse(track.stream_url)).build()
            )
        }
    }

    /** The album's progress in percent, 0 to 100: the mean of its downloads in the download index. */
    fun getPlaylistProgress(albumId: Int): Float {
        val percents = ArrayList<Float>()
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                // The trailing colon keeps album 2 from matching album 21's ids, such as 21:1.
                if (!download.request.id.startsWith("$albumId:")) continue
                // An unknown percentage is negative and counts as 0. For example, one completed
                // track and one with nothing downloaded average to (100 + 0) / 2 = 50.
                percents += if (download.state == Download.STATE_COMPLETED) 100f
                else download.percentDownloaded.coerceAtLeast(0f)
            }
        }
        // With no matching downloads the result is 0: average of an empty list would be NaN.
        return if (percents.isEmpty()) 0f else percents.average().toFloat()
    }

    companion object {
        @Volatile
        private var singleton: BALExoDownloadManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from both building one.
         */
        fun instance(context: Context): BALExoDownloadManager = singleton ?: synchronized(this) {
            // Only the application context is passed on, so the long-lived instance holds no
            // activity.
            singleton ?: BALExoDownloadManager(context.applicationContext).also { singleton = it }
        }
    }
}
