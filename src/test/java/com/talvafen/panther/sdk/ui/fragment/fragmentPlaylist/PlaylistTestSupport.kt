/*
 * Shared helpers for the playlist tests. They start MainActivity with an album, reach its nav
 * controller and its single FragmentPlaylist, and step the main looper until asynchronous work
 * shows up.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.content.Intent
import android.os.Looper
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.R
import de.syvorix.muelheim.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Starts the app as the README does: MainActivity with the album in its extras. */
internal fun startPlaylist(album: Album): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("album", album)
    // setup runs the activity through create, start and resume, so the start destination's view
    // exists on return.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

private val MainActivity.navHost: NavHostFragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

internal val MainActivity.navController: NavController get() = navHost.navController

/**
 * single throws unless the host holds exactly one FragmentPlaylist.
 */
internal val MainActivity.playlist: FragmentPlaylist
    get() = navHost.childFragmentManager.fragments.filterIsInstance<FragmentPlaylist>().single()

/** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
internal fun idleUntil(seconds: Long = 20, condition: () -> Boolean) {
    // The deadline is in real time, because IO work and downloads run on real threads while the
    // looper's clock is simulated.
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The short real sleep gives background threads time to post their results.
        Thread.sleep(10)
    }
    // Checked once more after the loop, so a timeout fails with this message.
    assertTrue("condition not met within $seconds s", condition())
}

/** Waits until the stored offline state is shown: the switch then listens for the user's toggles. */
internal fun awaitOfflineState(playlist: FragmentPlaylist) = idleUntil {
    // Reads CompoundButton's private listener field; it becomes non-null once showOfflineState has
    // attached the listener.
    ReflectionHelpers.getField<Any?>(playlist.binding.offlineSwitch, "mOnCheckedChangeListener") != null
}
