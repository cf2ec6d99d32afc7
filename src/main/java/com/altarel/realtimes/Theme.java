package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The {@code class Theme} represents the publicly exposed contract for a story theme.
 * It allows access to certain theme attributes that are relevant to the SDK.
 */

public class Theme implements Serializable {

    /**
     * The serialized form is only the ThemeProxy written by writeObject; these fields are not
     * written directly.
     */
    private static final long serialVersionUID = 1L;

    /** Whether the given theme instance is initialized with other read-only attributes; */
    private boolean mIsInitialized = false;

    /** Presentation title */
    private String mPresentationTitle;

    /** Presentation description */
    private String mPresentationDescription;

    /**
     * The audio asset type.
     */
    private AudioAssetTypeProxy mAudioAssetType;

    /**
     * Identifies the gpid for the audio track.
     */
    private String mAudioGpid;

    /**
     * Identifies the gpid for the audio narration track.
     */
    private String mVoiceNarrationGpid;

    /**
     * Identifies the gpid for the audio taken from a video.
     */
    private String mAudioFromVideoGpid;

    /**
     * Identifies the one time purchased featured audio tracks
     */
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;

    /** Target duration of the story */
    private long mTargetDuration;

    /**
     * Indicates the transition type (between scenes)
     */
    private RealTimesTransitionProxy mTransitionType;

    private RealTimesFilterProxy mFilterType;

    /**
     * Random seed used for randomization of themes that require it
     */
    private long mRandomSeed;

    /**
     * Indicates whether the track changes on remix.
     */
    private boolean mIsTrackChangedOnRemix;

    /**
     * Indicates whether the scene order is shuffled on remix.
     */
    private boolean mIsSceneOrderShuffledOnRemix;

    /**
     * Indicates whether generated videos should have a watermark
     */
    private boolean mHasWatermark;

    private RealTimesTransitionProxy mRealTransitionType;

    private int mAudioStartTime;

    private int mPrerollBackgroundColor;

    private String mPrerollBackgroundItemGPID;

    private long mPrerollBackgroundItemStartTime;


    /**
     * Default constructor
     */
    Theme() {
    }

    /**
     * Returns null until fields have been copied from a proxy. A Theme made by the default
     * constructor therefore serializes as null.
     */
    ThemeProxy toProxy() {
        if (mIsInitialized) {
            return new ThemeProxy(mPresentationTitle, mPresentationDescription,
                    mAudioAssetType, mAudioGpid, mVoiceNarrationGpid, mAudioFromVideoGpid, mOneTimePurchasedFeaturedAudioGPIDs,
                    mTargetDuration, mTransitionType, mFilterType, mRandomSeed, mIsTrackChangedOnRemix,
                    mIsSceneOrderShuffledOnRemix, mHasWatermark, mRealTransitionType,mAudioStartTime,mPrerollBackgroundItemGPID,mPrerollBackgroundItemStartTime,mPrerollBackgroundColor);
        }
        return null;
    }

    static Theme fromProxy(ThemeProxy proxy) {
        Theme theme = new Theme();
        copyFromProxy(theme, proxy);
        return theme;
    }

    /**
     * The stream holds a single ThemeProxy. A null proxy leaves every field at its default and the
     * theme uninitialized.
     */
    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        copyFromProxy(this, (ThemeProxy) objectInputStream.readObject());
    }

    /**
     * An uninitialized theme writes null, which reads back as an uninitialized theme.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(this.toProxy());
    }

    /**
     * Copies values from the given proxy to the given theme.
     *
     * @param proxy theme proxy object
     */
    private static void copyFromProxy(Theme theme, ThemeProxy proxy) {

        // A null theme or proxy is a no-op, and mIsInitialized is left as it was.
        if(theme == null || proxy == null)
            return;

        theme.mPresentationTitle = proxy.getPresentationTitle();

        theme.mPresentationDescription = proxy.getPresentationDescription();

        theme.mAudioAssetType       = proxy.getAudioAssetType();
        theme.mAudioGpid            = proxy.getAudioGpid();

        // Voice Narration
        theme.mVoiceNarrationGpid  = proxy.getVoiceNarrationGpid();

        // Set the audio from video gpid
        theme.mAudioFromVideoGpid   = proxy.getAudioFromVideoGpid();
        theme.mOneTimePurchasedFeaturedAudioGPIDs = proxy.getOneTimePurchasedFeaturedAudioGpids();

        // The target duration
        theme.mTargetDuration =  proxy.getTargetDuration();


        theme.mTransitionType = proxy.getTransitionType();
        theme.mFilterType = proxy.getFilterType();
        theme.mRandomSeed = proxy.getRandomSeed();
        theme.mIsTrackChangedOnRemix = proxy.isTrackChangedOnRemix();
        theme.mIsSceneOrderShuffledOnRemix = proxy.isSceneOrderShuffledOnRemix();
        theme.mHasWatermark = proxy.hasWatermark();
        theme.mRealTransitionType = proxy.getRealTransitionType();

        theme.mAudioStartTime =  proxy.getAudioStartTime();


        // Mark as initialized
        theme.mIsInitialized = true;

        // Get preroll media info
        theme.mPrerollBackgroundItemGPID = proxy.getPrerollBackgroundItemGpid();
        theme.mPrerollBackgroundItemStartTime = proxy.getPrerollBackgroundItemStartTime();
        theme.mPrerollBackgroundColor = proxy.getPrerollBackgroundColor();

    }
}
