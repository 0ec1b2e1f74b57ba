/*
 * Finds the playlist layout's views once, by id, so callers get typed fields instead of repeated
 * lookups. bind is the only way to get an instance, and the private constructor only receives
 * views already found. FragmentPlaylist calls bind in onViewCreated and then works through these
 * fields and getRoot.
 */
package com.talvafen.panther.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.talvafen.panther.sdk.R;

/**
 * The view binding of res/layout/fragment_playlist.xml, written as the view binder would generate
 * it (the viewbinding library is not served here, so it stands alone).
 */
public final class FragmentPlaylistBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView downloadProgress;

  @NonNull
  public final Button mixerButton;

  @NonNull
  public final Switch offlineSwitch;

  @NonNull
  public final ImageView viewPager;

  private FragmentPlaylistBinding(@NonNull LinearLayout rootView, @NonNull TextView downloadProgress,
      @NonNull Button mixerButton, @NonNull Switch offlineSwitch, @NonNull ImageView viewPager) {
    this.rootView = rootView;
    this.downloadProgress = downloadProgress;
    this.mixerButton = mixerButton;
    this.offlineSwitch = offlineSwitch;
    this.viewPager = viewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break it names the view that was missing.
    int id;
    // The labelled block lets every failed lookup break out to one shared error path. Lookups run
    // in order, so only the first missing view is reported.
    missingId: {
      id = R.id.download_progress;
      TextView downloadProgress = rootView.findViewById(id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.mixer_button;
      Button mixerButton = rootView.findViewById(id);
      if (mixerButton == null) {
        break missingId;
      }

      id = R.id.offline_switch;
      Switch offlineSwitch = rootView.findViewById(id);
      if (offlineSwitch == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ImageView viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires the bound view to be the layout's LinearLayout root; any other root type
      // throws ClassCastException.
      return new FragmentPlaylistBinding((LinearLayout) rootView, downloadProgress, mixerButton,
          offlineSwitch, viewPager);
    }
    // getResourceName turns the numeric id into its readable package:type/entry name, such as one
    // ending in id/mixer_button, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
