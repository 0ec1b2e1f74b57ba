/*
 * Copies a shared mutable Ref boolean into the offline switch, reading its value when update runs.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import kotlin.jvm.internal.Ref

internal class OfflineSwitchUpdate(
    private val playlist: FragmentPlaylist,
    private val isChecked: Ref.BooleanRef,
) {
    fun update() {
        playlist.binding.offlineSwitch.isChecked = isChecked.element
    }
}
