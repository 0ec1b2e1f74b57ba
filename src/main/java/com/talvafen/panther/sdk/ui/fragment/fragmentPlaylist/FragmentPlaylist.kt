/*
 * Reads the Album from its arguments in onCreate. onViewCreated then binds the layout, wires the
 * mixer button and starts two coroutines on the view lifecycle: one loads the cover, the other
 * reads the stored offline state. The switch listener is attached only after that state is shown.
 * Turning the switch on queues the album's tracks and polls progress through downloadCheck;
 * turning it off deletes the stored content. The public and internal members are what the helper
 * classes given this fragment call back into.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.databinding.FragmentPlaylistBinding
import com.talvafen.panther.sdk.feature.offline.OfflineUtils
import com.talvafen.panther.sdk.managers.downloader.BALExoDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * The playlist screen of the album given as argument "album": its cover, the offline switch and
 * the mixer. The handlers beside this file do the work.
 */
class FragmentPlaylist : Fragment(R.layout.fragment_playlist) {
    /**
     * lateinit, set in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: FragmentPlaylistBinding
    /**
     * Set in onCreate, before any view exists, so albumId can be used from onViewCreated on.
     */
    lateinit var currentAlbum: Album
    val albumId: Int get() = currentAlbum.id
    /**
     * The running progress poll: null until the switch is first turned on, and cancelled before
     * any later toggle acts.
     */
    private var downloadCheck: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if "album" is absent or is not an Album.
        currentAlbum = requireArguments().getSerializable("album") as Album
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentPlaylistBinding.bind(view)
        // A new launcher is made on each tap and given the album's mix_list at that moment.
        binding.mixerButton.setOnClickListener { MixerBottomSheetLauncher(this)(currentAlbum.mix_list) }
        loadCover()
        showOfflineState()
    }

    private fun loadCover() {
        // Tied to the view lifecycle, so a load still running when the view is destroyed is
        // cancelled.
        viewLifecycleOwner.lifecycleScope.launch {
            // No URL, an unreachable one or no image: the theme's fallback is shown.
            val bitmap = withContext(Dispatchers.IO) {
                // A null cover_image_url makes URL throw, which is caught like a network error;
                // decodeStream returns null for data that is not an image.
                runCatching { URL(currentAlbum.cover_image_url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            }
            if (bitmap != null) LoadedImageDisplay(this@FragmentPlaylist, bitmap).show()
            else FallbackImageLoader(this@FragmentPlaylist).showFallback()
        }
    }

    private fun showOfflineState() {
        // The context is taken on the main thread before launching, so the IO block does not call
        // requireContext.
        val context = requireContext()
        // Holds the state read on the IO thread and is passed by reference to OfflineSwitchUpdate.
        val isChecked = Ref.BooleanRef()
        viewLifecycleOwner.lifecycleScope.launch {
            isChecked.element = withContext(Dispatchers.IO) { OfflineUtils.isContentInDB(context, albumId) }
            OfflineSwitchUpdate(this@FragmentPlaylist, isChecked).update()
            // Listening starts once the stored state is shown, so only the user's toggles count.
            binding.offlineSwitch.setOnCheckedChangeListener { _, checked -> onOfflineSwitchToggled(checked) }
        }
    }

    private fun onOfflineSwitchToggled(checked: Boolean) {
        // Any poll from an earlier toggle stops first, so at most one poll loop runs.
        downloadCheck?.cancel()
        if (!checked) {
            OfflineContentDeleter(this).deleteContent()
            return
        }
        // Queuing happens again on every switch-on; because ids are albumId:trackId, tracks
        // already known are updated, not duplicated.
        BALExoDownloadManager.instance(requireContext()).downloadPlaylist(currentAlbum)
        downloadCheck = viewLifecycleOwner.lifecycleScope.launch {
            // The loop ends once the job is cancelled by a later toggle, by onDownloadCompleted or
            // by destruction of the view; delay also throws on cancellation.
            while (isActive) {
                PlaylistDownloadCheck(this@FragmentPlaylist).checkProgress()
                // One check per second until the job is cancelled.
                delay(DOWNLOAD_CHECK_INTERVAL_MS)
            }
        }
    }

    /** Shows the cover beyond its ImageView: dimmed, as the screen's background. */
    fun applyCoverBitmap(bitmap: Bitmap) {
        // An alpha of 64 out of 255 leaves the background at about a quarter of full opacity.
        binding.root.background = BitmapDrawable(resources, bitmap).apply { alpha = COVER_BACKGROUND_ALPHA }
    }

    fun updateDownloadProgress(progress: Int) {
        // The percent is the string's format argument; the download test expects 50 for an album
        // with one of its two tracks missing.
        binding.downloadProgress.text = getString(R.string.download_progress, progress)
    }

    fun onDownloadCompleted() {
        // Cancelling stops the poll loop, so no later check overwrites the completed text.
        downloadCheck?.cancel()
        binding.downloadProgress.setText(R.string.download_complete)
    }

    private companion object {
        const val DOWNLOAD_CHECK_INTERVAL_MS = 1000L
        const val COVER_BACKGROUND_ALPHA = 64
    }
}
