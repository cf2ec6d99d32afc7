package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class representing the attributes of the StickeredPhoto, i.e. (source assets, aspect ratios, etc.)
 */

public final class StickeredPhotoState {

    /**
     * The assigned aspect ratio.
     */

    private float aspectRatio;

    /**
     * The assigned MediaItem original crop.
     */

    private OverlayState overlayState;

    /**
     * Initializes a new state using the given parameters.
     *
     * @param aspectRatio The photo's aspect ratio.
     */

    public StickeredPhotoState( float aspectRatio ) {
        this.aspectRatio = aspectRatio;
        this.overlayState = new OverlayState();
    }

    /**
     * Initializes a new instance from the given {@link StickeredPhotoState}.
     *
     * @param layout The layout from which to copy the properties.
     */

    public StickeredPhotoState( @NonNull StickeredPhotoState layout ) {
        // The OverlayState is shared, not copied, so changes through either instance show in both.
        this.overlayState = layout.overlayState;
        this.aspectRatio = layout.aspectRatio;
    }

    /**
     * Initializes a new instance from an archived state.
     *
     * @param in The object input stream used to read the object's state.
     * @throws IOException
     */

    /* package */ StickeredPhotoState( @NonNull ObjectInput in ) throws IOException {
        // The read order must mirror writeTo: the aspect ratio float first, then the overlay
        // state.
        aspectRatio = in.readFloat();
        overlayState = new OverlayState( in );
    }

    /**
     * Assigns the photo's aspect ratio.
     */

    public void setAspectRatio( float aspectRatio ) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Returns the assigned state
     */

    @NonNull
    public OverlayState getOverlayState() {
        return overlayState;
    }

    /**
     * Returns the crop rectangle of the assigned state.
     *
     * @param rect Storage for the crop rectangle.
     * @return The crop rectangle.
     */

    public RectF toRect( @Nullable RectF rect ) {
        // A null argument allocates a new rectangle; otherwise the given one is filled and
        // returned.
        if ( rect == null ) {
            rect = new RectF();
        }
        rect.left = (float) overlayState.left;
        rect.top = (float) overlayState.top;
        // Right and bottom are stored as insets from the far edge. Left 0.1 and right 0.2 give a
        // rectangle spanning 0.1 to 0.8.
        rect.right = (float) ( 1 - overlayState.right );
        rect.bottom = (float) ( 1 - overlayState.bottom );
        return rect;
    }

    /**
     * Archives the object's state.
     *
     * @param out The serialized object's output stream.
     * @throws IOException
     */

    /* package */ void writeTo( @NonNull ObjectOutput out ) throws IOException {
        // The write order must match the ObjectInput constructor, or archived states will read
        // back wrongly.
        out.writeFloat( aspectRatio );
        overlayState.writeTo( out );
    }

}
