/*
 * One album track: its id and the URL its download is fetched from.
 */
package com.talvafen.commons.api.pojo.response.playlistdetail

import java.io.Serializable

data class TrackListItem(
    val id: Int,
    val stream_url: String,
) : Serializable {
    enum class TrackType { SONG }
}
