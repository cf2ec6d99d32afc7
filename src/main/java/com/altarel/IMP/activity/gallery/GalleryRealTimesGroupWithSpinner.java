package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * A copy of a story that the presentation shows as a preparation spinner only, while the story
 * itself is still being made.
 */
public class GalleryRealTimesGroupWithSpinner extends RealTimesGroup
{
    public GalleryRealTimesGroupWithSpinner(RealTimesGroup group)
    {
        super(group);
    }
}
