/*
 * Builds the NavDirections for the action from the playlist to mix details: the action id plus a
 * Bundle holding mixId and fromPlaylist.
 */
package com.talvafen.panther.sdk.ui.fragment.fragmentPlaylist

import android.os.Bundle
import androidx.navigation.NavDirections
import com.talvafen.panther.sdk.R

/** The playlist's actions in res/navigation/nav_main.xml, written as Safe Args would generate them. */
public class FragmentPlaylistDirections private constructor() {
    private data class ActionPlaylistToMixDetailsFragment(
        public val mixId: Int,
        public val fromPlaylist: Boolean = false,
    ) : NavDirections {
        public override fun getActionId(): Int = R.id.action_playlist_to_mixDetailsFragment

        /**
         * Builds a new Bundle on every call. Its keys must match the names the graph and
         * MixDetailsFragment read, which is mixId there.
         */
        public override fun getArguments(): Bundle {
            val result = Bundle()
            result.putInt("mixId", this.mixId)
            result.putBoolean("fromPlaylist", this.fromPlaylist)
            return result
        }
    }

    public companion object {
        /**
         * Callers see only NavDirections; fromPlaylist is false when it is left out.
         */
        public fun actionPlaylistToMixDetailsFragment(mixId: Int, fromPlaylist: Boolean = false): NavDirections =
            ActionPlaylistToMixDetailsFragment(mixId, fromPlaylist)
    }
}
