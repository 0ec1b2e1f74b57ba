/*
 * A mix's id and display name, Serializable so Album's mix_list serializes with it.
 */
package com.talvafen.panther.sdk.feature.mixer.model

import java.io.Serializable

data class MixItem(
    val id: Int,
    val name: String,
) : Serializable
