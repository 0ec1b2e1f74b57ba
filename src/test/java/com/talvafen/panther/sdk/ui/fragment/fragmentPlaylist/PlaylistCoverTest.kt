/*
 * Checks the cover path of FragmentPlaylist end to end under Robolectric. A real PNG, loaded
 * through a file URL, must end up on both the cover image and the background and fade in. A cover
 * that is null or unreadable must show the fallback image of the active theme.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PlaylistCoverTest {
    /**
     * Only the cover URL varies between cases; id 3 and the name are arbitrary.
     */
    private fun album(coverUrl: String?) = Album(3, "Cover", coverUrl, null, null)

    @Test
    fun coverFromUrlIsShownOnTheImageAndTheBackgroundAndFadesIn() {
        val png = File.createTempFile("cover", ".png")
        val image = BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB)
        // Every pixel gets the same opaque colour, so any pixel read back later must return it.
        for (x in 0 until 8) for (y in 0 until 4) image.setRGB(x, y, 0xFF2E7D32.toInt())
        ImageIO.write(image, "png", png)

        val playlist = startPlaylist(album(png.toURI().toString())).playlist
        val cover = playlist.binding.viewPager
        // The cover is decoded on an IO thread, so the looper runs until the drawable arrives.
        idleUntil { cover.drawable is BitmapDrawable }

        val bitmap = (cover.drawable as BitmapDrawable).bitmap
        assertEquals(8, bitmap.width)
        assertEquals(0xFF2E7D32.toInt(), bitmap.getPixel(3, 2))
        // assertSame: the ImageView and the dimmed background share one Bitmap object.
        assertSame(bitmap, (playlist.binding.root.background as BitmapDrawable).bitmap)
        // show is called again to watch the fade from its start, because the first fade has
        // already finished while idling.
        LoadedImageDisplay(playlist, bitmap).show()
        assertEquals(0f, cover.alpha)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1f, cover.alpha)
    }

    @Test
    fun coverThatFailsShowsTheFallbackOfTheActiveTheme() {
        // A null URL and a file URL to nothing both reach the fallback, checked under the day and
        // night qualifiers.
        for ((qualifiers, coverUrl, fallback) in listOf(
            Triple("notnight", null, R.drawable.fallback_image_day),
            Triple("night", "file:/no/such/cover.png", R.drawable.fallback_image_night),
        )) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val cover = startPlaylist(album(coverUrl)).playlist.binding.viewPager
            idleUntil { cover.drawable != null }
            // createdFromResId names the drawable resource the fallback was built from; the
            // qualifiers serve as the failure message.
            assertEquals(qualifiers, fallback, shadowOf(cover.drawable).createdFromResId)
        }
    }
}
