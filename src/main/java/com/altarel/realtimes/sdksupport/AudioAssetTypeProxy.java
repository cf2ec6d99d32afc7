package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A serializable proxy for other platforms to use the AudioAssetType
 */
public class AudioAssetTypeProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by name, so reordering constants leaves the stream unchanged; the strings in
     * toAssetName and fromAssetName must match each other.
     */
    public enum AudioAssetType {
        ASSET_TYPE_MUSIC,
        ASSET_TYPE_FEATURED_TRACK,
        ASSET_TYPE_NARRATION,
        ASSET_TYPE_VIDEO,
        ASSET_TYPE_BUNDLED_TRACK,
        ASSET_TYPE_LOCAL_TRACK
    };

    private AudioAssetType mValue;

    /**
     * Constructor
     * @param value The type of audio track
     */
    public AudioAssetTypeProxy(AudioAssetType value) {
        mValue = value;
    }

    /**
     * Returns the value of this type of audio track
     * @return The AudioAssetTypeProxy value
     */
    public AudioAssetType getValue() {
        return mValue;
    }

    /**
      * Returns an asset name corresponding to the AudioAssetType associated with this instance
      * @return The name of this type of audio track
     */
    public String toAssetName() {
        // Returns the constant's name; a null mValue throws NullPointerException at the switch, so
        // such an instance cannot be written.
        String retVal = null;

        switch (mValue) {
            case ASSET_TYPE_BUNDLED_TRACK:
                retVal = "ASSET_TYPE_BUNDLED_TRACK";
                break;
            case ASSET_TYPE_FEATURED_TRACK:
                retVal = "ASSET_TYPE_FEATURED_TRACK";
                break;
            case ASSET_TYPE_LOCAL_TRACK:
                retVal = "ASSET_TYPE_LOCAL_TRACK";
                break;
            case ASSET_TYPE_MUSIC:
                retVal = "ASSET_TYPE_MUSIC";
                break;
            case ASSET_TYPE_NARRATION:
                retVal = "ASSET_TYPE_NARRATION";
                break;
            case ASSET_TYPE_VIDEO:
                retVal = "ASSET_TYPE_VIDEO";
                break;
        }

        return retVal;
    }

    /**
     * Returns an AudioAssetType corresponding to the provided asset name
     * @param assetName The asset name of interest
     * @return An AudioAssetType instance corresponding to the provided asset name
     */
    static AudioAssetType fromAssetName(String assetName) {

        // A null name throws NullPointerException; any unmatched name becomes ASSET_TYPE_VIDEO.
        if (assetName.equals("ASSET_TYPE_BUNDLED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        }

        if (assetName.equals("ASSET_TYPE_FEATURED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        }

        if (assetName.equals("ASSET_TYPE_LOCAL_TRACK")) {
            return AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
        }

        if (assetName.equals("ASSET_TYPE_MUSIC")) {
            return AudioAssetType.ASSET_TYPE_MUSIC;
        }

        if (assetName.equals("ASSET_TYPE_NARRATION")) {
            return AudioAssetType.ASSET_TYPE_NARRATION;
        }

        return AudioAssetType.ASSET_TYPE_VIDEO;
    }

    /**
     * Read object; the class version is read and ignored.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Because the version is ignored, any change to the written layout needs this read to
        // dispatch on it.
        s.readInt();
        readValue(s);
    }

    /**
     * read attributes
     */
    private void readValue(ObjectInputStream s) throws IOException, ClassNotFoundException {
        String assetName = SerialUtils.readNullableString(s);
        mValue = fromAssetName(assetName);
    }

    /**
     * Write object
     */
    private static final int CLASS_VERSION_1 = 1;
    private static final int CLASS_VERSION_CURRENT = CLASS_VERSION_1;
    private void writeObject(ObjectOutputStream s) throws IOException {
        // The version int must precede the name, matching readObject.
        s.writeInt(CLASS_VERSION_CURRENT);
        writeValue(s);
    }

    /**
     * Write attributes
     */
    private void writeValue(ObjectOutputStream s) throws IOException {
        SerialUtils.writeNullableString(s, toAssetName());
    }
}
