/*
 * Carries an album id and its play state, with isPlaying mutable and track type defaulting to
 * SONG.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import com.talvafen.commons.api.pojo.response.playlistdetail.TrackListItem

data class PlayerStateEvent(
    val albumId: Int,
    var isPlaying: Boolean,
    val trackType: TrackListItem.TrackType = TrackListItem.TrackType.SONG,
)
