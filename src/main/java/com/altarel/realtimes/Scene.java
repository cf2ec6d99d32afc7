package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SceneProxy;

/**
 * Serialized through a SceneProxy rather than its own fields, so the proxy defines what goes into
 * the stream.
 */
public class Scene implements java.io.Serializable {

    /**
     * This value is negative, so the public constructor rejects it.
     */
    public static final long UNDEFINED_TIME = -1;

    private static final long serialVersionUID = 1L;

    private MediaItem mMediaItem;
    private long mStartTime;
    private long mDuration;
    private boolean mIsSelected;

    //========================================================================================
    // Constructor
    //----------------------------------------------------------------------------------------
    /**
     * Public scene object constructor.
     *
     * @param asset The media asset for this scene (e.g. video, photo)
     * @param start The start time for this scene, in milliseconds (0 or
     *        positive)
     * @param duration The duration for this scene, in milliseconds (0 or
     *        positive)
     */
    public Scene(MediaItem asset, long start, long duration) {
        // Zero is allowed for both values; only negative values throw.
        if (start < 0 || duration < 0) {
            throw new IllegalArgumentException("StartTime and Duration have to be non-negative");
        }

        mMediaItem = asset;
        mStartTime = start;
        mDuration = duration;
    }

    //========================================================================================
    // Accessors
    //----------------------------------------------------------------------------------------
    /**
     * Returns the media asset for this scene
     */
    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    /**
     * Returns the start time of this scene (relative to the media) in
     * milliseconds.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Returns the duration of this scene in milliseconds.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Sets the IsSelected property to selected
     */
    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * Sets the start time and duration of the scene.
     */
    void setTimeRange(long startTime, long duration) {
        // No range check is made here, so callers must keep both values non-negative themselves.
        mStartTime = startTime;
        mDuration = duration;
    }

    /**
     * Returns whether the scene is selected.
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    //========================================================================================
    // Proxy conversion
    //----------------------------------------------------------------------------------------
    /*package*/ static Scene fromProxy(SceneProxy proxy) {
        // Uses the private no-argument constructor, so proxy values do not pass the public
        // constructor's range check.
        Scene scene = new Scene();

        copyFromProxy(scene, proxy);
        return scene;
    }

    /*package*/ SceneProxy toProxy() {
        // Dereferences mMediaItem, so a scene needs a media item before it is serialized or
        // converted.
        return new SceneProxy(mMediaItem.toProxy(), mStartTime, mDuration, mIsSelected);
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Scene(").append(mMediaItem).append(") = {\n");
    	sb.append("   isSelected = ").append(mIsSelected).append(";\n");
    	
    	sb.append("   start = \"").append(Long.toString(mStartTime)).append("\"ms;\n");
    	sb.append("   duration = ").append(Long.toString(mDuration)).append("ms;\n");
    	
    	sb.append("}");

    	return sb.toString();
    }
    
    //========================================================================================
    // Serialization
    //----------------------------------------------------------------------------------------
    private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException,
            ClassNotFoundException {
        // Must read exactly the single proxy object that writeObject writes.
        copyFromProxy(this, (SceneProxy)stream.readObject());
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        stream.writeObject(toProxy());
    }

    private static void copyFromProxy(Scene scene, SceneProxy proxy) {
        scene.mMediaItem = MediaItem.fromProxy(proxy.getMediaItem());
        scene.mStartTime = proxy.getStartTime();
        scene.mDuration = proxy.getDuration();
        scene.mIsSelected = proxy.isSelected();
    }

    /**
     * Used only by fromProxy. Every field is filled afterwards by copyFromProxy.
     */
    private Scene() {
    	
    }
}
