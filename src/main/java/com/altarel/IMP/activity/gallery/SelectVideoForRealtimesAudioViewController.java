/*
 * setStory keeps only the story's videos. The content view shows their titles in a plain ListView,
 * and a tap stores the video at that row and dismisses with RESULT_OK. setStory has to run before
 * the content view is created, because the titles are read from mVideos only at that point. List
 * rows line up with mVideos because the titles are built in the same order.
 */
package com.altarel.IMP.activity.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos of a story to take the story's music from; picking one closes with RESULT_OK.
 */
public class SelectVideoForRealtimesAudioViewController extends ViewController implements AdapterView.OnItemClickListener
{
    private final List<MediaItem> mVideos = new ArrayList<MediaItem>();
    private MediaItem mSelectedVideo;

    public void setStory(RealTimesGroup story)
    {
        // Clearing first means a second call replaces the earlier story's videos instead of adding
        // to them.
        mVideos.clear();
        for (MediaItem item : story.getItems()) {
            if (item.isVideo()) {
                mVideos.add(item);
            }
        }
    }

    public Object getSelectedVideo()
    {
        return mSelectedVideo;
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        List<String> titles = new ArrayList<String>();
        for (MediaItem video : mVideos) {
            // An item without a title shows the file name of its asset URL instead.
            titles.add(video.getTitle() != null ? video.getTitle() : video.getAssetUrl().getFileName());
        }
        ListView list = new ListView(layoutInflater.getContext());
        list.setAdapter(new ArrayAdapter<String>(layoutInflater.getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position indexes mVideos directly. getSelectedVideo returns null until a row has
        // been tapped.
        mSelectedVideo = mVideos.get(position);
        dismiss(RESULT_OK);
    }
}
