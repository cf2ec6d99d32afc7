/*
 * Adapts a Fragment to UIWrapper. The story player is built on the fragment itself. The context
 * and activity are read from the fragment on each call, so they reflect what it is attached to at
 * that moment.
 */
package com.gallavio.montage.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.StoryPlayer;

public class FragmentUIWrapper implements UIWrapper {

    private final Fragment fragment;

    public FragmentUIWrapper(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public StoryPlayer createStoryPlayer(StoryPlayer.PlaybackCompletionHandler handler) {
        return new StoryPlayer(fragment, handler);
    }

    @Override
    public Context getContext() {
        return fragment.getContext();
    }

    @Override
    public Activity getActivity() {
        return fragment.getActivity();
    }
}
