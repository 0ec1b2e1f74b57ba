/*
 * Builds the sheet's list in code from the constructor arguments: a header row with the album's
 * name, then one tappable row per mix in mixList order. The caller's callback receives the tapped
 * MixItem and decides what choosing a mix does; the sheet itself only shows and dismisses.
 */
package com.talvafen.panther.sdk.feature.mixer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.talvafen.commons.api.pojo.response.playlistdetail.Album
import com.talvafen.panther.sdk.feature.mixer.model.MixItem

/** Lists the album's mixes by name; choosing one dismisses the sheet and hands the mix on. */
class MixerBottomSheetFragment(
    private val album: Album,
    private val mixList: ArrayList<MixItem>,
    private val onMixSelected: (MixItem) -> Unit,
) : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp in pixels: at density 2.0 this gives 32 px, used around the whole list and above
        // and below each mix row.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = album.name_display })
            // An empty mixList leaves only the album name row, with nothing to tap.
            for (mix in mixList) {
                addView(TextView(context).apply {
                    text = mix.name
                    setPadding(0, padding, 0, padding)
                    setOnClickListener {
                        // Dismissal is requested before the callback runs; the mixer test checks
                        // no sheet fragment remains after a tap.
                        dismiss()
                        onMixSelected(mix)
                    }
                })
            }
        }
    }
}
