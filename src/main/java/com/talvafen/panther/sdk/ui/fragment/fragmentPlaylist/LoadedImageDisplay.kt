/*
 * Shows a loaded bitmap on the playlist screen by passing it to applyCoverBitmap, setting it on
 * the viewPager view and then calling fadeIn.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.graphics.Bitmap
import com.talvafen.commons.extensions.fadeIn

internal class LoadedImageDisplay(
    private val playlist: FragmentPlaylist,
    private val resource: Bitmap?,
) {
    fun show() {
        // Fragment.isAdded is false once the fragment is detached, so a late result does nothing
        // there.
        if (!playlist.isAdded) return
        // A null bitmap also leaves the screen unchanged.
        resource?.let {
            playlist.applyCoverBitmap(it)
            playlist.binding.viewPager.setImageBitmap(it)
            playlist.binding.viewPager.fadeIn()
        }
    }
}
