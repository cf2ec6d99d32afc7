package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A serializable proxy for other platforms to use the CurationInfo
 */
public class CurationInfoProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The Signature of the image */
    private SignatureProxy mSignature;

    /** The image's curated score */
    private float mScore;

    /** An array of VideoSegmentScoreProxy objects for this video, if available */
    private VideoSegmentScoreProxy[] mSceneScores;

    /** The degree of sharpness in [0, 1] */
     private float mSharpness;

    /** A measure of face importance in [0, 1] */
    private float mFacesScore;

    /** Version associated with the scoring algorithm used to compute its value */
    private String mVersion ;

    /** The flag to indicate whether an item is not personal */
      private boolean mNonPersonal;

    /**
     * Constructor
     * @param signature A Signature instance for the media item
     * @param score A score for the media item as a float in [0,1]
     * @param sceneScores An array of scores <a signature,score> for scenes in the media item.
     *      This attribute is only available for videos. Photos have a null value for this attribute
     * @param sharpness The degree of image sharpness as a float in [0, 1]
     * @param facesScore A measure of the quality of faces detected in this image, if any. The values
     *      are in the range [0,1]
     * @param version Master version number of the scoring algorithm that computes this value
     * @param nonPersonal The flag to indicate whether an item is not personal
     */
    public CurationInfoProxy(SignatureProxy signature, float score, VideoSegmentScoreProxy[] sceneScores, float sharpness, float facesScore,
            String version, boolean nonPersonal) {
        mSignature = signature;
        mScore = score;
        // Copy the array
        mSceneScores = new VideoSegmentScoreProxy[sceneScores != null ? sceneScores.length : 0];
        if (sceneScores != null && sceneScores.length > 0)
            System.arraycopy(sceneScores, 0, mSceneScores, 0, sceneScores.length);
        mSharpness = sharpness;
        mFacesScore = facesScore;
        mVersion = version;
        mNonPersonal = nonPersonal;
    }

    /**
     * Returns the value of this photo or video signature
     * @return The Signature of the media item
     */
    public SignatureProxy getSignature() {
        return mSignature;
    }

    /**
     * Returns the score
     * @return The media item's score
     */
    public float getScore() {
        return mScore;
    }

    /**
     * Returns video scene scores
     * @return An array of scores <a signature,score> for scenes in the media item.
     *      This attribute is only available for videos.
     */
    public VideoSegmentScoreProxy[] getSceneScores() {
        return mSceneScores;
    }

    /**
     * Returns the degree of image sharpness as a float in [0, 1]
     * @return The degree of image sharpness as a float in [0, 1]
     */
    public float getSharpness() {
        return mSharpness;
    }

    /**
     * Returns the measure of the quality of faces detected in this image, if any.
     * @return The measure of the quality of faces detected in this image, if any. The value is
     *      in the range [0,1]
     */
    public float getFacesScore() {
        return mFacesScore;
    }

    /**
     * Returns the version associated with the scoring algorithm used to compute its value
     * @return The master version number of the scoring algorithm used to compute this value
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns true if the item is not personal
     * @return true if the item is not personal
     */
    public boolean getNonPersonal() {
        return mNonPersonal;
    }

    /**
     * Read object
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Unknown versions, including higher ones, are read with the version 3 layout; each layout
        // extends the previous one by appending fields.
        switch (s.readInt()) {
            default:
            case CLASS_VERSION_3:
                readAll(s);
                break;
            case CLASS_VERSION_2:
                readWithVersion(s);
                break;
            case CLASS_VERSION_1:
                readBaseFields(s);
                break;
        }
    }

    /**
     * read attributes
     */
    private void readAll(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Order is fixed: base fields, then the version string, then the flag.
        readWithVersion(s);
        mNonPersonal = s.readBoolean();
    }

    private void readWithVersion(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // readBaseFields sets defaults for mVersion and mNonPersonal first; mVersion is then
        // overwritten from the stream.
        readBaseFields(s);
        mVersion = (String) s.readObject();
    }

    private void readBaseFields(ObjectInputStream s) throws IOException, ClassNotFoundException {
        mSignature = (SignatureProxy) s.readObject();
        mScore = s.readFloat();
        mSceneScores = (VideoSegmentScoreProxy[]) s.readObject();
        mSharpness = s.readFloat();
        mFacesScore = s.readFloat();
        // Version 1 streams carry no algorithm version or flag, so these defaults apply.
        mVersion = "1c";
        mNonPersonal = false;
    }

   /**
    * Write object
    */
   private static final int CLASS_VERSION_1 = 1;
   private static final int CLASS_VERSION_2 = 2;
   private static final int CLASS_VERSION_3 = 3;
   private static final int CLASS_VERSION_CURRENT = CLASS_VERSION_3;
   private void writeObject(ObjectOutputStream s) throws IOException {
       s.writeInt(CLASS_VERSION_CURRENT);
       // Only the branch for CLASS_VERSION_CURRENT runs; lowering the constant writes an older
       // layout, and an undefined value throws.
       switch (CLASS_VERSION_CURRENT) {
           default:
               throw new UnsupportedClassVersionError();
           case CLASS_VERSION_3:
               writeAll(s);
               break;
           case CLASS_VERSION_2:
               writeWithVersion(s);
               break;
           case CLASS_VERSION_1:
               writeBaseFields(s);
               break;
       }
   }

   /**
    * Must mirror readAll field for field and in the same order.
    */
   private void writeAll(ObjectOutputStream s) throws IOException {
       writeWithVersion(s);
       s.writeBoolean(mNonPersonal);
   }

   private void writeWithVersion(ObjectOutputStream s) throws IOException {
       writeBaseFields(s);
       // Written as an object, so a null version round-trips as null.
       s.writeObject(mVersion);
   }

   private void writeBaseFields(ObjectOutputStream s) throws IOException {
       // Signature and scene scores go through object serialization, so those classes must be
       // Serializable.
       s.writeObject(mSignature);
       s.writeFloat(mScore);
       s.writeObject(mSceneScores);
       s.writeFloat(mSharpness);
       s.writeFloat(mFacesScore);
   }
}
