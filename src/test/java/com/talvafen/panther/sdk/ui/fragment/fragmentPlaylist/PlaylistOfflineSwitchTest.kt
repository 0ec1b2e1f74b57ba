/*
 * Checks that the switch shows whether a row exists for the album's id, and that turning the
 * switch off deletes that row.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.feature.offline.OfflineUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistOfflineSwitchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun switchShowsTheStoredStateAndTurningItOffRemovesTheRow() {
        val stored = Album(11, "Stored", null, null, null)
        // The row is written straight to the database before the screen starts, with the Album
        // itself as the stored content.
        OfflineUtils.saveContentToDB(app, stored.id, stored.name_display, "", "", null, "playlist", stored, null)

        // Album 12 has no row, so its switch must stay off.
        val other = startPlaylist(Album(12, "Other", null, null, null)).playlist
        awaitOfflineState(other)
        assertFalse(other.binding.offlineSwitch.isChecked)

        val playlist = startPlaylist(stored).playlist
        awaitOfflineState(playlist)
        assertTrue(playlist.binding.offlineSwitch.isChecked)
        // Showing the stored state is no toggle: no download was started.
        assertEquals("", playlist.binding.downloadProgress.text.toString())

        playlist.binding.offlineSwitch.performClick()
        // Deletion is checked right after the click with no idling, so it happens synchronously on
        // the toggle.
        assertFalse(playlist.binding.offlineSwitch.isChecked)
        assertFalse(OfflineUtils.isContentInDB(app, stored.id))
    }
}
