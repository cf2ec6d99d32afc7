/*
 * Adapts an Activity to UIWrapper: getContext and getActivity both return the same wrapped
 * activity, and story players are built on it with the caller's completion handler.
 */
package com.gallavio.montage.ui;

import android.app.Activity;
import android.content.Context;

import com.altarel.realtimes.StoryPlayer;

public class ActivityUIWrapper implements UIWrapper {

    private final Activity activity;

    public ActivityUIWrapper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public StoryPlayer createStoryPlayer(StoryPlayer.PlaybackCompletionHandler handler) {
        return new StoryPlayer(activity, handler);
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
