/*
 * A function object that opens MixerBottomSheetFragment as a bottom sheet over the playlist's
 * activity. It hands the sheet the current album, the given mix list and a MixerSelectionCallback
 * bound to the same playlist fragment.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.panther.sdk.commons.utils.BALNavigatorUtils
import com.talvafen.panther.sdk.feature.mixer.model.MixItem
import com.talvafen.panther.sdk.feature.mixer.ui.MixerBottomSheetFragment

internal class MixerBottomSheetLauncher(private val playlist: FragmentPlaylist) : (ArrayList<MixItem>) -> Unit {
    override fun invoke(mixList: ArrayList<MixItem>) = showMixerBottomSheet(mixList)

    private fun showMixerBottomSheet(mixList: ArrayList<MixItem>) {
        // requireActivity throws if the fragment is not attached, so invoke must only run while it
        // is.
        BALNavigatorUtils.showBottomSheetDialog(
            playlist.requireActivity(),
            MixerBottomSheetFragment(playlist.currentAlbum, mixList, MixerSelectionCallback(playlist))
        )
    }
}
