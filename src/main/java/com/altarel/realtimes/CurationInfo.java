/*
 * Holds the curation results for one media item: an overall score plus either photo measures
 * (signature, sharpness, faces score) or per-segment video scores, with a version string and a
 * non-personal flag. Instances come from an analysis result, from explicit photo values, from
 * video segment scores, or from a proxy object. toProxy and fromProxy convert to and from the
 * proxy form field by field.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

import java.io.Serializable;

public class CurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Version stamped on instances built from an analysis result; the other constructors take the
     * version from the caller.
     */
    private static String DEFAULT_VERSION  = "1c";

    private MediaType         mMediaType;
  
	private float             mScore;
    private float             mSharpness;
    private float             mFacesScore;
    
    private Signature         mSignature;

    private String            mVersion;
    
    private boolean           mNonPersonal;

    // mSceneScores will be set to length 0 for PHOTOs and to the number of scene scores for VIDEOs
    private VideoSegmentScore mSceneScores[];

    /**
     * Private no-argument constructor; nothing in the class calls it.
     */
    private CurationInfo() {

    }
    
    /**
     * The overall score is taken from the sharpness value, so score and sharpness are equal for
     * photos analysed on the device.
     */
    CurationInfo(com.altarel.realtimes.curation.selection.AnalysisResult result, boolean nonPersonal) {
        this.mMediaType = MediaType.PHOTO;
        this.mSignature = result.getSignature();
        this.mScore = result.getSharpness();
        this.mSharpness = result.getSharpness();
        this.mFacesScore = result.getFaces();
        this.mSceneScores = new VideoSegmentScore[0];
        this.mVersion = DEFAULT_VERSION;
        this.mNonPersonal = nonPersonal;
    }
    
    public CurationInfo(Signature signature, float score, float sharpness, float facesScore, String version, boolean nonPersonal) {
    	this.mMediaType = MediaType.PHOTO;
    	this.mSignature = signature;
    	this.mScore = score;
    	this.mSceneScores = new VideoSegmentScore[0];
    	this.mSharpness = sharpness;
    	this.mFacesScore = facesScore;
    	this.mVersion = version;
        this.mNonPersonal = nonPersonal;
    }

    /**
     * The scene scores are copied into a new array, so later changes to the caller's array do not
     * reach this object. Signature, sharpness and faces score keep their defaults of null, 0 and
     * 0. A null sceneScores array throws NullPointerException.
     */
    public CurationInfo(float videoScore, VideoSegmentScore[] sceneScores, String version, boolean nonPersonal) {
        this.mMediaType = MediaType.VIDEO;
        this.mScore = videoScore;
        this.mSceneScores = new VideoSegmentScore[sceneScores.length];
        System.arraycopy(sceneScores, 0, this.mSceneScores, 0, sceneScores.length);
        this.mVersion = version;
        this.mNonPersonal = nonPersonal;
    }

    public Signature getSignature() {
        return this.mSignature;
    }

    public float getScore() {
        return this.mScore;
    }

    /**
     * Returns the internal array itself, so changing its elements changes this object.
     */
    public VideoSegmentScore[] getSceneScores() {
        return this.mSceneScores;
    }

    public float getSharpness() {
        return this.mSharpness;
    }

    public float getFacesScore() {
        return this.mFacesScore;
    }
    
    public boolean isNonPersonal() {
        return this.mNonPersonal;
    }

    public String getVersion() {
		return this.mVersion;
	}
    
    /**
     * Builds through the photo constructor and then swaps its empty scene array for the converted
     * proxy scene scores. A null proxy gives null.
     */
    static CurationInfo fromProxy(CurationInfoProxy proxy) {
        if (proxy == null) {
            return null;
        }

        CurationInfo result = new CurationInfo(
            Signature.fromProxy(proxy.getSignature()),
            proxy.getScore(),
            proxy.getSharpness(),
            proxy.getFacesScore(),
            proxy.getVersion(),
            proxy.getNonPersonal()
        );
        
        result.mSceneScores = VideoSegmentScore.fromProxies(
        		proxy.getSceneScores()
        );

        return result;
    }

    /**
     * Each scene score is converted one by one into a new array. The signature may be null, as it
     * is for video instances, and is then passed as null. The media type is not among the proxy's
     * fields.
     */
    CurationInfoProxy toProxy() {
        VideoSegmentScoreProxy[] sceneScores = new VideoSegmentScoreProxy[this.mSceneScores.length];
        for (int i = 0; i < this.mSceneScores.length; i++) {
            sceneScores[i] = this.mSceneScores[i].toProxy();
        }

        return new CurationInfoProxy(
            this.mSignature != null? this.mSignature.toProxy() : null,
            this.mScore,
            sceneScores,
            this.mSharpness,
            this.mFacesScore,
            this.mVersion,
            this.mNonPersonal
        );
    }
}
