/*
 * Puts the theme-dependent fallback image from fallbackImageByTheme into the binding's viewPager
 * view and then calls fadeIn on it.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.commons.extensions.fadeIn
import com.talvafen.commons.extensions.fallbackImageByTheme

internal class FallbackImageLoader(private val playlist: FragmentPlaylist) {
    fun showFallback() {
        playlist.binding.viewPager.setImageResource(fallbackImageByTheme())
        playlist.binding.viewPager.fadeIn()
    }
}
