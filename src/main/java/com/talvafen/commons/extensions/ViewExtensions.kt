/*
 * View helpers: a fade-in for showing a view, and the choice of placeholder image by day or night
 * theme.
 */
package com.talvafen.commons.extensions

import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import androidx.annotation.DrawableRes
import com.talvafen.commons.R

private const val FADE_IN_DURATION_MS = 300L

/** Shows the view and fades it in from transparent. */
fun View.fadeIn() {
    // Alpha drops to 0 before the view becomes visible, so it never appears at full opacity before
    // the animation runs.
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(FADE_IN_DURATION_MS)
}

/** The placeholder image for the active day or night theme. */
@DrawableRes
fun fallbackImageByTheme(): Int {
    // The mask keeps only the night bits of uiMode, read from the system configuration rather than
    // a context's.
    val nightMode = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return if (nightMode == Configuration.UI_MODE_NIGHT_YES) R.drawable.fallback_image_night
    else R.drawable.fallback_image_day
}
