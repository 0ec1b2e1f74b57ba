/*
 * Builds its whole view in code as one TextView, filled from the navigation arguments.
 */
package com.talvafen.panther.sdk.feature.mixer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talvafen.panther.sdk.R

/** The mix details screen: shows the id of the mix it was opened for. */
class MixDetailsFragment : Fragment() {
    /**
     * requireArguments throws when there are no arguments at all; a missing mixId key reads as 0,
     * Bundle's getInt default.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = getString(R.string.mix_details, requireArguments().getInt("mixId")) }
}
