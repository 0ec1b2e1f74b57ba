/*
 * Drives the mixer from the button to mix details. The sheet must list the album name and then the
 * mixes in order. Tapping a mix must close the sheet and navigate with that mix's id, and a
 * repeated navigation from the new screen must be ignored.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.extensions.safeNavigate
import com.talvafen.panther.sdk.feature.mixer.model.MixItem
import com.talvafen.panther.sdk.feature.mixer.ui.MixerBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistMixerTest {
    @Test
    fun choosingAMixOpensItsDetailsOnce() {
        val album = Album(31, "Mixed", null, null, null, mix_list = arrayListOf(MixItem(4, "Calm"), MixItem(5, "Loud")))
        val activity = startPlaylist(album)
        activity.playlist.binding.mixerButton.performClick()
        // Idling runs the pending fragment transaction that shows the sheet.
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<MixerBottomSheetFragment>().single()
        assertTrue(sheet.dialog!!.isShowing)
        val rows = sheet.requireView() as ViewGroup
        // Row 0 is the album name header, so the mixes start at index 1.
        val names = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Mixed", "Calm", "Loud"), names)

        // Index 2 is Loud, the second mix, whose id is 5.
        rows.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is MixerBottomSheetFragment })
        val navController = activity.navController
        assertEquals(R.id.mixDetailsFragment, navController.currentDestination!!.id)
        assertEquals(5, navController.currentBackStackEntry!!.arguments!!.getInt("mixId"))
        // The selection path passes fromPlaylist as true rather than its default of false.
        assertTrue(navController.currentBackStackEntry!!.arguments!!.getBoolean("fromPlaylist"))

        // From mix details the action is unknown: a second tap does nothing.
        navController.safeNavigate(FragmentPlaylistDirections.actionPlaylistToMixDetailsFragment(4, true))
        // The back stack is still the playlist followed by one mix details entry, so no second mix
        // details screen was pushed.
        assertEquals(R.id.playlist, navController.previousBackStackEntry!!.destination.id)
    }
}
