/*
 * Holds the settings of a story theme and serializes them in a versioned layout in which each
 * version appends fields to the previous one. writeObject always writes version 3. readObject
 * dispatches on the stored number, and each reader first calls the reader for the version before
 * it, so the shared prefix is read once and in the same order it was written. Fields missing from
 * an older stream keep their defaults. Strings go through the nullable string helpers in
 * SerialUtils, while the transition, filter and audio asset proxies and the id list are written as
 * objects.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class ThemeProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Written only by the version 3 layout. Streams of version 1 or 2 leave these three fields at
     * null, 0 and 0.
     */
    private String mPrerollBackgroundItemGPID;
    private long mPrerollBackgroundItemStartTime;
    private int mPrerollBackgroundColor;
    private String mPresentationTitle;
    private String mPresentationDescription;
    private AudioAssetTypeProxy mAudioAssetType;
    private String mAudioGpid;
    private String mVoiceNarrationGpid;
    private String mAudioFromVideoGpid;
    /**
     * Written and read as a single object, so the cast on reading is unchecked.
     */
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;
    private long mTargetDuration;
    /**
     * Both transition fields use the same proxy type but sit at separate stream positions.
     * mTransitionType comes after the target duration, and mRealTransitionType comes after the
     * placeholder float.
     */
    private RealTimesTransitionProxy mTransitionType;
    private RealTimesFilterProxy mFilterType;
    private long mRandomSeed;
    private boolean mIsTrackChangedOnRemix;
    private boolean mIsSceneOrderShuffledOnRemix;
    private boolean mHasWatermark;
    private RealTimesTransitionProxy mRealTransitionType;
    /**
     * Added in version 2; version 1 streams set it to 0.
     */
    private int mAudioStartTime;

    /**
     * Parameter order differs from both field order and stream order. The stream order is fixed by
     * writeVersion1 through writeVersion3, not by this constructor.
     */
    public ThemeProxy(String presentationTitle, String presentationDescription,
            AudioAssetTypeProxy audioAssetType, String audioGpid,
            String voiceNarrationGpid, String audioFromVideoGpid,
            List<String> oneTimePurchasedFeaturedAudioGPIDs,
            long targetDuration, RealTimesTransitionProxy transitionType,
            RealTimesFilterProxy filterType, long randomSeed,
            boolean isTrackChangedOnRemix, boolean isSceneOrderShuffledOnRemix,
            boolean hasWatermark, RealTimesTransitionProxy realTransitionType,
            int audioStartTime, String prerollBackgroundItemGPID,
            long prerollBackgroundItemStartTime, int prerollBackgroundColor) {

        mPrerollBackgroundItemGPID = prerollBackgroundItemGPID;
        mPrerollBackgroundItemStartTime = prerollBackgroundItemStartTime;
        mPrerollBackgroundColor = prerollBackgroundColor;

        mPresentationTitle = presentationTitle;
        mPresentationDescription = presentationDescription;
        mAudioAssetType = audioAssetType;
        mAudioGpid = audioGpid;
        mVoiceNarrationGpid = voiceNarrationGpid;
        mAudioFromVideoGpid = audioFromVideoGpid;
        mOneTimePurchasedFeaturedAudioGPIDs = oneTimePurchasedFeaturedAudioGPIDs;
        mTargetDuration = targetDuration;
        mTransitionType = transitionType;
        mFilterType = filterType;
        mRandomSeed = randomSeed;
        mIsTrackChangedOnRemix = isTrackChangedOnRemix;
        mIsSceneOrderShuffledOnRemix = isSceneOrderShuffledOnRemix;
        mHasWatermark = hasWatermark;
        mRealTransitionType = realTransitionType;
        mAudioStartTime = audioStartTime;
    }

    public String getPresentationTitle() {
        return mPresentationTitle;
    }

    public String getPresentationDescription() {
        return mPresentationDescription;
    }

    public AudioAssetTypeProxy getAudioAssetType() {
        return mAudioAssetType;
    }

    public String getAudioGpid() {
        return mAudioGpid;
    }

    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    public String getAudioFromVideoGpid() {
        return mAudioFromVideoGpid;
    }

    public List<String> getOneTimePurchasedFeaturedAudioGpids() {
        return mOneTimePurchasedFeaturedAudioGPIDs;
    }

    public long getTargetDuration() {
        return mTargetDuration;
    }

    public RealTimesTransitionProxy getTransitionType() {
        return mTransitionType;
    }

    public RealTimesFilterProxy getFilterType() {
        return mFilterType;
    }

    public long getRandomSeed() {
        return mRandomSeed;
    }

    public boolean isTrackChangedOnRemix() {
        return mIsTrackChangedOnRemix;
    }

    public boolean isSceneOrderShuffledOnRemix() {
        return mIsSceneOrderShuffledOnRemix;
    }

    public boolean hasWatermark() {
        return mHasWatermark;
    }

    public RealTimesTransitionProxy getRealTransitionType() {
        return mRealTransitionType;
    }

    public int getAudioStartTime() {
        return mAudioStartTime;
    }

    public String getPrerollBackgroundItemGpid() {
        return mPrerollBackgroundItemGPID;
    }

    public long getPrerollBackgroundItemStartTime() {
        return mPrerollBackgroundItemStartTime;
    }

    public int getPrerollBackgroundColor() {
        return mPrerollBackgroundColor;
    }

    /**
     * Versions 1 to 3 each get their own reader. An unknown number, including any above 3, is read
     * as version 3.
     */
    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        int version = is.readInt();
        switch (version) {
        case 3:
            readVersion3(is);
            break;
        case 2:
            readVersion2(is);
            break;
        case 1:
            readVersion1(is);
            break;
        default:
            readVersion3(is);
            break;
        }
    }

    /**
     * Reads the base layout in exactly the order that writeVersion1 writes it. Changing either
     * side without the other misaligns every later read.
     */
    private void readVersion1(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        mPresentationTitle = SerialUtils.readNullableString(is);
        mPresentationDescription = SerialUtils.readNullableString(is);
        mAudioAssetType = (AudioAssetTypeProxy) is.readObject();
        mAudioGpid = SerialUtils.readNullableString(is);
        mVoiceNarrationGpid = SerialUtils.readNullableString(is);
        mAudioFromVideoGpid = SerialUtils.readNullableString(is);
        mOneTimePurchasedFeaturedAudioGPIDs = (List<String>) is.readObject();
        mTargetDuration = is.readLong();
        mTransitionType = (RealTimesTransitionProxy) is.readObject();
        mFilterType = (RealTimesFilterProxy) is.readObject();
        mRandomSeed = is.readLong();
        mIsTrackChangedOnRemix = is.readBoolean();
        mIsSceneOrderShuffledOnRemix = is.readBoolean();
        mHasWatermark = is.readBoolean();
        // Consumes the four bytes of the float written as 0 so that the next object lines up.
        is.readFloat(); // ignored float value
        mRealTransitionType = (RealTimesTransitionProxy) is.readObject();
        // Default for version 1 streams; readVersion2 overwrites it as soon as this returns.
        mAudioStartTime = 0;
    }

    private void readVersion2(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        readVersion1(is);
        mAudioStartTime = is.readInt();
    }

    private void readVersion3(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // Builds on the version 2 reader, so a version 3 stream holds the version 1 fields, then
        // the audio start time, then the preroll item id, start time and color.
        readVersion2(is);
        mPrerollBackgroundItemGPID = SerialUtils.readNullableString(is);
        mPrerollBackgroundItemStartTime = is.readLong();
        mPrerollBackgroundColor = is.readInt();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Fixed at 3, so the switch always takes the first branch and writes the longest layout.
        int version = 3;
        os.writeInt(version);
        switch (version) {
        case 3:
            writeVersion3(os);
            break;
        case 2:
            writeVersion2(os);
            break;
        case 1:
            writeVersion1(os);
            break;
        default:
            throw new UnsupportedClassVersionError();
        }
    }

    /**
     * Nullable strings go through SerialUtils, nested proxies and the list go through writeObject,
     * and primitives use the typed writers. This mirrors readVersion1 one for one.
     */
    private void writeVersion1(ObjectOutputStream os) throws IOException {
        SerialUtils.writeNullableString(os, mPresentationTitle);
        SerialUtils.writeNullableString(os, mPresentationDescription);
        os.writeObject(mAudioAssetType);
        SerialUtils.writeNullableString(os, mAudioGpid);
        SerialUtils.writeNullableString(os, mVoiceNarrationGpid);
        SerialUtils.writeNullableString(os, mAudioFromVideoGpid);
        os.writeObject(mOneTimePurchasedFeaturedAudioGPIDs);
        os.writeLong(mTargetDuration);
        os.writeObject(mTransitionType);
        os.writeObject(mFilterType);
        os.writeLong(mRandomSeed);
        os.writeBoolean(mIsTrackChangedOnRemix);
        os.writeBoolean(mIsSceneOrderShuffledOnRemix);
        os.writeBoolean(mHasWatermark);
        // Keeps a four-byte float slot in the layout, which readVersion1 reads and discards so
        // that later fields stay aligned.
        os.writeFloat(0); // placeholder float value
        os.writeObject(mRealTransitionType);
    }

    /**
     * Appends only the audio start time to the version 1 layout.
     */
    private void writeVersion2(ObjectOutputStream os) throws IOException {
        writeVersion1(os);
        os.writeInt(mAudioStartTime);
    }

    /**
     * Appends the preroll fields last, matching readVersion3.
     */
    private void writeVersion3(ObjectOutputStream os) throws IOException {
        writeVersion2(os);
        SerialUtils.writeNullableString(os, mPrerollBackgroundItemGPID);
        os.writeLong(mPrerollBackgroundItemStartTime);
        os.writeInt(mPrerollBackgroundColor);
    }
}
