/*
 * Builds a horizontal row with one square thumbnail per scene and marks the picked thumbnail with
 * a white background. setScenes rebuilds all children and tags each one with its list index.
 * onClick reads that tag back to move the frame and to report the scene's segment. The index in
 * each tag and the list kept in mScenes therefore have to stay in step.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;

import java.util.List;

/**
 * A row of the story's scenes to pick the title slide's background from; the picked one is
 * framed and handed to the listener.
 */
public class SceneSelectionPickerView extends LinearLayout implements View.OnClickListener
{
    public interface OnScenePickListener
    {
        void onScenePick(Segment segment);
    }

    private OnScenePickListener mListener;
    private List<SceneSelection> mScenes;

    public SceneSelectionPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnScenePickListener(OnScenePickListener listener)
    {
        mListener = listener;
    }

    public void setScenes(List<SceneSelection> scenes, int selectedPosition)
    {
        mScenes = scenes;
        removeAllViews();
        // Thumbnails are 72 density-independent pixels square. At a density of 3.0 that is 216 px,
        // with a padding of 216 / 24 = 9 px on every side.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        int padding = size / 24;
        for (int i = 0; i < scenes.size(); i++) {
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setLayoutParams(new LayoutParams(size, size));
            thumbnail.setPadding(padding, padding, padding, padding);
            thumbnail.setImageURL(scenes.get(i).getSegment().getResolvedUrl());
            thumbnail.setTag(i);
            thumbnail.setOnClickListener(this);
            addView(thumbnail);
        }
        select(selectedPosition);
    }

    private void select(int position)
    {
        for (int i = 0; i < getChildCount(); i++) {
            // The padding leaves a ring of background around each image, so the white ring marks
            // the pick. A position outside the children's range leaves every thumbnail unframed.
            getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The tag holds the index set in setScenes, so it also picks the matching entry of
        // mScenes.
        int position = (Integer) view.getTag();
        select(position);
        if (mListener != null) {
            mListener.onScenePick(mScenes.get(position).getSegment());
        }
    }
}
