/*
 * Abstracts the UI host, an activity or a fragment, that creates story players and supplies
 * context.
 */
package com.gallavio.montage.ui;

import android.app.Activity;
import android.content.Context;

import com.altarel.realtimes.StoryPlayer;

public interface UIWrapper {
    StoryPlayer createStoryPlayer(StoryPlayer.PlaybackCompletionHandler handler);

    Context getContext();

    Activity getActivity();
}
