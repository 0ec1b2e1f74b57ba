/*
 * Adapts the sheet's (MixItem) -> Unit callback to navigation by passing on only the chosen mix's
 * id.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.panther.sdk.feature.mixer.model.MixItem

/** Opens mix details for the mix chosen in the mixer sheet. */
internal class MixerSelectionCallback(private val playlist: FragmentPlaylist) : (MixItem) -> Unit {
    override fun invoke(mix: MixItem) = MixDetailsNavigation(playlist)(mix.id)
}
