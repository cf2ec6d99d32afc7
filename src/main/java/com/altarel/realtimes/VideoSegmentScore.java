package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

/**
 * The {@code class VideoSegmentScore} represents the publicly exposed contract for a score of a
 * particular segment in a video. Contains the start time and duration of the segment in the video,
 * as well as its score.
 */
public class VideoSegmentScore {

    /**
     * Values are copied unchanged to and from VideoSegmentScoreProxy, so their units are whatever
     * the proxy uses.
     */
    private long startTime;

    private long duration;

    private float score;

    /**
     * Constructor
     */
    public VideoSegmentScore(long startTime, long duration, float score) {
        this.startTime = startTime;
        this.duration = duration;
        this.score = score;
    }

    /**
     * @return start time of the video segment
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * @return duration of the segment
     */
    public long getDuration() {
        return this.duration;
    }

    /**
     * @return segment score
     */
    public float getScore() {
        return this.score;
    }

    /*****************************************************************
     * Package-private methods
     *****************************************************************/

    /**
     * Static factory for constructing objects from internal contract instances.
     *
     * @param segmentScore event score
     * @return the constructed instance
     */
    static VideoSegmentScore fromProxy(VideoSegmentScoreProxy segmentScore) {
        return new VideoSegmentScore(segmentScore.getStartTime(), segmentScore.getDuration(), segmentScore.getScore());
    }

    /**
     * Static factory for constructing objects from internal contract instances.
     *
     * @param segmentScores array of segment score instance objects
     * @return the constructed instances
     */
    static VideoSegmentScore[] fromProxies(VideoSegmentScoreProxy[] segmentScores) {
        // A null array throws NullPointerException and an empty array gives an empty result. Order
        // is kept.
        VideoSegmentScore[] segmentScoresResult = new VideoSegmentScore[segmentScores.length];
        for (int i = 0; i < segmentScores.length; i++) {
            segmentScoresResult[i] = fromProxy(segmentScores[i]);
        }
        return segmentScoresResult;
    }

    /**
     * Returns an instance of the internal data exchange compatible class.
     * @return the generated instance.
     */
    VideoSegmentScoreProxy toProxy() {
        // All three values round-trip, so fromProxy(toProxy()) yields equal values.
        return new VideoSegmentScoreProxy(startTime, duration, score);
    }

    /**
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        // For (1000, 500, 0.5f) the text is "mStartTime = 1000", "mDuration = \"500\"", "mScore =
        // \"0.5\"", each indented three spaces and ended by a semicolon, inside braces.
        String ret = "VideoSegmentScoreProxy() = {\n";
        ret += "   mStartTime = " + ((startTime));
        ret += ";\n";
        ret += "   mDuration = \"" + ((duration)) + "\"";
        ret += ";\n";ret += "   mScore = \"" + ((score)) + "\"";
        ret += ";\n";
        ret += "}";
        return ret;
    }

    /**
     * @return the version of this contract
     */
    public String getVersion()
    {
        // This is the contract version, unrelated to SDK_VERSION and the player version.
        return "1c";
    }
}
