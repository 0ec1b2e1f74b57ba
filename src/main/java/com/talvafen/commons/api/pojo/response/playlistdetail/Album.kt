package com.talvafen.commons.api.pojo.response.playlistdetail

import com.talvafen.panther.sdk.feature.mixer.model.MixItem
import java.io.Serializable

/**
 * A playlist's album as the playlist screen gets it: its tracks and the mixes made from it.
 */
data class Album(
    val id: Int,
    val name_display: String,
    val cover_image_url: String?,
    val subtitle: String?,
    val subtitle2: String?,
    val track_list: ArrayList<TrackListItem> = arrayListOf(),
    val mix_list: ArrayList<MixItem> = arrayListOf(),
) : Serializable
