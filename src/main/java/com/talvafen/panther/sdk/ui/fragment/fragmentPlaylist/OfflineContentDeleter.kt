/*
 * Deletes the stored offline record for the playlist's current album, keyed by the album id,
 * through OfflineUtils.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.panther.sdk.feature.offline.OfflineUtils

internal class OfflineContentDeleter(private val playlist: FragmentPlaylist) {
    fun deleteContent() {
        val context = playlist.requireContext()
        OfflineUtils.deleteContentDB(context, playlist.currentAlbum.id)
    }
}
