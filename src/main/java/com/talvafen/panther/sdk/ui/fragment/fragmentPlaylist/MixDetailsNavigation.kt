/*
 * A function object that takes a mix id and navigates from the playlist screen to the mix details
 * screen through safeNavigate, passing true as the second argument.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import androidx.navigation.fragment.findNavController
import com.talvafen.panther.sdk.extensions.safeNavigate

internal class MixDetailsNavigation(private val playlist: FragmentPlaylist) : (Int) -> Unit {
    override fun invoke(mixId: Int) {
        playlist.findNavController().safeNavigate(
            FragmentPlaylistDirections.actionPlaylistToMixDetailsFragment(mixId, true),
        )
    }
}
