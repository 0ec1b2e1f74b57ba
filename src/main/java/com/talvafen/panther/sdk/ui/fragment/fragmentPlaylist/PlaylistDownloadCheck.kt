/*
 * Reads the download manager's progress for the fragment's albumId as an integer. At 99 or above,
 * it saves the current album as offline "playlist" content and calls onDownloadCompleted;
 * otherwise it hands the progress to updateDownloadProgress.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.panther.sdk.feature.offline.OfflineUtils
import com.talvafen.panther.sdk.managers.downloader.BALExoDownloadManager

internal class PlaylistDownloadCheck(private val fragment: FragmentPlaylist) {
    suspend fun checkProgress() {
        // toInt drops any fraction, so a progress of 98.9 would become 98 and still count as
        // unfinished.
        val prog = BALExoDownloadManager.instance(fragment.requireContext()).getPlaylistProgress(fragment.albumId).toInt()
        // The cut-off is 99, not 100, so a value of exactly 99 already counts as complete.
        if (prog >= 99) {
            // Download is complete: store the playlist as offline content
            OfflineUtils.saveContentToDB(
                fragment.requireContext(),
                fragment.currentAlbum.id,
                fragment.currentAlbum.name_display,
                fragment.currentAlbum.cover_image_url.toString(),
                fragment.currentAlbum.subtitle.toString(),
                fragment.currentAlbum.subtitle2,
                "playlist",
                fragment.currentAlbum,
                null
            )
            // This runs only after saveContentToDB returns, so completion is reported once the
            // record is stored.
            fragment.onDownloadCompleted()
        } else {
            // Progress values below 99, including 0, take this path.
            fragment.updateDownloadProgress(prog)
        }
    }
}
