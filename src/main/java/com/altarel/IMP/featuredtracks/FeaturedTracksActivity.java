/*
 * Hosts a FeaturedTracksViewController fragment, hands it the launching intent's extras as
 * arguments and returns the chosen track to the caller. The fragment's selection callback decides
 * the result. A non-null item finishes with RESULT_OK and its global persistent ID under
 * MEDIA_ITEM_GPID. Null finishes with RESULT_CANCELED and no extra. Back presses are forwarded to
 * the fragment, found by its tag.
 */
package com.altarel.IMP.featuredtracks;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.altarel.IMP.featuredtracks.view.FeaturedTracksViewController;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

public class FeaturedTracksActivity extends AppCompatActivity
{

  /**
   * The currently selected featured track's globalPersistentID if selection has been made, null otherwise.
   */
  public static final String MEDIA_ITEM_GPID = "FeaturedTracksActivity.media.item.gpid";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.featured_tracks_layout);

    if (findViewById(R.id.fragment_container) != null)
    {
      // On recreation the fragment manager restores the existing fragment, so adding another would
      // stack a duplicate.
      if (savedInstanceState != null)
      {
        return;
      }

      FeaturedTracksViewController controllerView = new FeaturedTracksViewController();
      controllerView.setListener(new FeaturedTracksViewController.Listener()
      {
        @Override
        public void onTrackSelected(MediaItem item)
        {
          FeaturedTracksActivity.this.finishWithResult(item != null ? RESULT_OK : RESULT_CANCELED, item);
        }
      });
      controllerView.setArguments(getIntent().getExtras());

      // The tag must match the lookup in onBackPressed, or back presses reach no controller.
      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, controllerView, "FeaturedTracksActivity.fatsv.tag").commit();
    }
  }

  private void finishWithResult(int resultCode, MediaItem item)
  {
    Intent intent = new Intent();
    if (item != null)
    {
      intent.putExtra(MEDIA_ITEM_GPID, item.getGlobalPersistentID());
    }

    setResult(resultCode, intent);
    finish();
  }

  @Override
  public void onBackPressed()
  {
    // super.onBackPressed is not called, so the activity never finishes here on its own.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("FeaturedTracksActivity.fatsv.tag");

    if (fragment != null && fragment instanceof ViewController)
    {
      ((ViewController) fragment).onBackKeyPressed();
    }
  }
}
