package com.altarel.IMP.realtimes.compositor;

import android.media.ExifInterface;

import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.util.URL;

import java.io.IOException;

/**
 * A photo shown on the timeline from start to end, with the animation it is shown with and the
 * EXIF orientation of its file (1 to 8, 1 when unknown).
 */
public class CompositionPhoto extends VisualTrackSection
{
    private PhotoAnimation.PhotoAnimationType animationType = PhotoAnimation.PhotoAnimationType.Undefined;
    private int orientation = -1;

    public CompositionPhoto(URL url, String mediaItemGpid, int start, int end, int width, int height)
    {
        super(url, mediaItemGpid, 0, end - start, start, end, width, height);
    }

    @Override
    public boolean isVideo()
    {
        return false;
    }

    public void setAnimation(PhotoAnimation.PhotoAnimationType animationType)
    {
        this.animationType = animationType;
    }

    public PhotoAnimation.PhotoAnimationType getAnimationType()
    {
        return animationType;
    }

    /**
     * The EXIF orientation, read once from a local file.
     */
    public int getOrientation()
    {
        if (orientation < 0) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
            URL url = getUrl();
            if (url != null && url.isFileScheme()) {
                try {
                    orientation = new ExifInterface(url.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    // not a readable image: shown as is
                }
                if (orientation < ExifInterface.ORIENTATION_NORMAL) {
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                }
            }
        }
        return orientation;
    }

    @Override
    public int getRenderMode()
    {
        return getOrientation();
    }

    /**
     * Mirrored EXIF orientations (2, 4, 5 and 7).
     */
    @Override
    public boolean isFlipped()
    {
        int o = getOrientation();
        return o == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || o == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || o == ExifInterface.ORIENTATION_TRANSPOSE || o == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * Panoramas are cropped to a band and fill the screen's height.
     */
    public boolean isAspectFill()
    {
        return isPanoramic();
    }

    @Override
    public String toString()
    {
        return "CompositionPhoto " + getUrl() + " [" + getStart() + ".." + getEnd() + "] " + animationType;
    }
}
