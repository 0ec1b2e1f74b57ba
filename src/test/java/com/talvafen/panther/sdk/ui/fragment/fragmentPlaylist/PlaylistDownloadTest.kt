/*
 * Runs real downloads through ExoPlayer against a local HTTP server that serves two tracks of
 * random bytes. An album whose tracks all exist must reach the completed text, a stored row and a
 * switch that stays on. An album with an unserved track must stop at 50 percent and never be
 * stored.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.commons.api.pojo.response.playlistdetail.TrackListItem
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.feature.offline.OfflineUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PlaylistDownloadTest {
    private val app = RuntimeEnvironment.getApplication()

    // Both cases in one test: BALExoDownloadManager is one instance for the application.
    @Test
    fun albumIsStoredOnlyOnceAllItsTracksAreDownloaded() {
        // Fixed seeds give the same track bytes on every run.
        val tracks = mapOf("/1.mp3" to Random(1).nextBytes(64 * 1024), "/2.mp3" to Random(2).nextBytes(150 * 1024))
        // Port 0 lets the system pick a free port, which is read back below through
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = tracks[exchange.requestURI.path]
            // Unknown paths get a 404 with length -1, which means no body, so the missing track's
            // download fails.
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        // ExoPlayer's default requirement is a validated network with internet.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // Album 21, with both of its tracks served.
            val complete = startDownload(Album(21, "Complete", null, null, null,
                arrayListOf(TrackListItem(1, "$base/1.mp3"), TrackListItem(2, "$base/2.mp3"))))
            // Right after the tap, the progress text already shows a download in progress.
            assertTrue(complete.binding.downloadProgress.text.startsWith("Downloading"))
            idleUntil { complete.binding.downloadProgress.text == app.getString(R.string.download_complete) }
            // The row exists once completion is shown, and the switch is still on.
            assertTrue(OfflineUtils.isContentInDB(app, 21))
            assertTrue(complete.binding.offlineSwitch.isChecked)

            // Album 22 reuses track 1 but adds track 3, which the server does not have; its
            // downloads are 22:1 and 22:3, separate from album 21's.
            val missing = startDownload(Album(22, "Missing", null, null, null,
                arrayListOf(TrackListItem(1, "$base/1.mp3"), TrackListItem(3, "$base/3.mp3"))))
            // 22:1 completes (100) and 22:3 fails with nothing downloaded (0), so the mean shown
            // is 50.
            idleUntil { missing.binding.downloadProgress.text == app.getString(R.string.download_progress, 50) }
            // A partly downloaded album leaves no row.
            assertFalse(OfflineUtils.isContentInDB(app, 22))
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    private fun startDownload(album: Album): FragmentPlaylist {
        val playlist = startPlaylist(album).playlist
        // The click must wait for the listener; a click before it is attached would toggle the
        // switch without starting a download.
        awaitOfflineState(playlist)
        playlist.binding.offlineSwitch.performClick()
        return playlist
    }
}
