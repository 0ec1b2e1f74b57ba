/*
 * Starts the app through MainActivity and checks that the album in the intent extras reaches the
 * playlist screen intact.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistStartTest {
    @Test
    fun startShowsThePlaylistOfTheGivenAlbum() {
        val album = Album(7, "Sample album", null, "Artist", null)
        val activity = startPlaylist(album)

        assertEquals(R.id.playlist, activity.navController.currentDestination!!.id)
        // Data class equality: the deserialized album must match field by field, even if it is a
        // different object.
        assertEquals(album, activity.playlist.currentAlbum)
        assertEquals(7, activity.playlist.albumId)
        assertTrue(activity.playlist.binding.root.isShown)
    }
}
