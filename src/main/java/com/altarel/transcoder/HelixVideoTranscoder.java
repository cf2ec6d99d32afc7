/*
 * Provides the shared base for Android MediaCodec video transcoders: create() checks the requested
 * engine and delegates construction to TranscoderFactory, and subclasses supply initCodecs,
 * runPipeline, drainCodecs and transcode. The base works out the output frame size from the
 * Profile, orientation, a Nexus 4 width snap, 32-pixel alignment and rotation metadata. It also
 * halves bitrate on listed devices, starts the muxer once and offers release helpers that tolerate
 * failures. A cancel flag under the instance monitor, and state and progress callbacks to
 * registered listeners, connect the caller's thread to the background transcode.
 */
package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.altarel.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows video transcoding from one file to another changing the format and/or
 * apply resizing and adjust bitrate.
 */
@SuppressLint("NewApi")
public abstract class HelixVideoTranscoder {

    /**
     * Defines the trancoding possible states
     */
    public static enum State {
        STATE_IDLE,
        STATE_TRANSCODING,
        STATE_FINISHED,
        STATE_CANCELED,
        STATE_FINISHED_NO_TRANSCODING_NEEDED,
        STATE_ERROR_NOT_ENOUGH_RESOURCES, STATE_FAILED, STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, // transcoding is not supported by this device.
        STATE_UKNOWN
    }

    /**
     * Defines the transcoding engine.
     *
     * Only AUTO_DETECTED and SURFACE_ANDROID_WRITER are supported, any other
     * engine makes {@link #create} fail.
     */
    public static enum TranscodingEngine {
        AUTO_DETECTED,
        SURFACE_ANDROID_WRITER,
        SURFACE_HELIX_WRITER,
        BUFFERED_ENCODING;
    }


    /** container format */
    public static enum Format {
        FORMAT_MP4_NON_PROGRESSIVE(0x20),
        FORMAT_MP4_PROGRESSIVE(0x21),
        FORMAT_HLS(0x22),
        FORMAT_DASH(0x23),
        FORMAT_TS(0x24);

        private final int mVal;
        private Format(int v) {
            mVal = v;
        }

    }

    /**
     * Defines the different profiles available which can be selected depending on the quality
     * you need to achieve for the output.
     */
    public static enum Profile {

        /**
         * The third argument is the bitrate returned by getBitrate; HD720, for example, carries
         * 9*1024*1024 = 9437184.
         */
        STANDARD(864, 486, 1536*1024),
        ENHANCED(896, 504, 3584*1024),
        HD720(1280, 720, 9*1024*1024),
        HD1080P(1920, 1080, 36*1024*1024),

        //do not alter the order above, fromOrdinal() depends on it.
        ENHANCED_PLUS(896, 504, 5500*1024),
        ENHANCED_ULTRA(896, 504, 6500*1024),
        NEAR_HD720(1252, 704, 7000*1024),
        HD720_PLUS(1280, 720, 11*1024*1024),
        HD720_ULTRA(1280, 720, 13*1024*1024),

        HLSLOWCASTING(896, 503, 3500*1024),
        HLSLOWNOCASTING(864, 486, 1500*1024),
        HLSMEDIACASTING(1250, 703, 6500*1024),
        HLSMEDIANOCASTING(896, 503, 3500*1024),
        HLSHIGHCASTING(1280, 720, 11*1024*1024),
        HLSHIGHNOCASTING(1248, 703, 6500*1024),
        /**
         * Its width and height are Integer.MAX_VALUE, and configureOutputSize skips the resize
         * branch for this constant by identity, so the input size is kept.
         */
        NOCOMPRESS(Integer.MAX_VALUE, Integer.MAX_VALUE, 36*1024*1024);

        private final int mWidth;
        private final int mHeight;
        /**
         * These two fields are not final and sit on enum constants, so setBitrate and
         * setResizeMode change that constant for every user in the process until they are set
         * again.
         */
        private int mBitrate;
        private ResizeMode mResize;

        private Profile(int w, int h, int bitrate) {
            mWidth = w;
            mHeight = h;
            mBitrate = bitrate;
            mResize = ResizeMode.FROM_PROFILE;
        }


        /**
         * Under FROM_PROFILE this returns the profile's own width, otherwise the ResizeMode's
         * width; HD1080P with SIZE_414 gives 736, and with NORESIZE it gives Integer.MAX_VALUE.
         */
        public int getWidth() {
            return (mResize.isFromProfile() ? mWidth: mResize.getWidth());
        }

        public int getHeight() {
            return (mResize.isFromProfile() ? mHeight: mResize.getHeight());
        }

        /**
         * This passes through adjustBitrateForDevice, which re-runs the device check and its
         * logging on each call; on a matching device HD720 gives 4718592.
         */
        public int getAdjustedBitrate() {
            return adjustBitrateForDevice(mBitrate);
        }

        public int getBitrate() {
            return mBitrate;
        }

        public void setBitrate(int bitrate) {
            mBitrate = bitrate;
        }

        public void setResizeMode(ResizeMode mode) {
            mResize = mode;
        }

        /**
         * This is true for every mode except NORESIZE, including the default FROM_PROFILE.
         */
        public boolean isResizing() {
            return mResize.isResize();
        }

        /**
         * Any index outside values(), negative or too large, raises an
         * ArrayIndexOutOfBoundsException that is caught and logged, and ENHANCED is returned.
         */
        public static Profile fromOrdinal(int ordinal) {
            Profile prof = ENHANCED;
            try {
                prof = values()[ordinal];
            } catch (Exception e) {
                Logger.logWarning(TAG, "Selecting ordinal profile number which is no longer available");
            }

            return prof;
        }

    }

    /**
     * 
     * ResizeMode instructs {@link Profile} object to use an additional resize operation
     * <br/>
     * Use {@link #FROM_PROFILE} to use the same resolution defined in the profile <br/>
     * <br/>
     * Use {@link #SIZE_720} to use a fixed resolution (1280X720)<br/>
     * <br/>
     * Use {@link #SIZE_414} to use a fixed resolution (736X414)<br/>
     * <br/>
     * Use {@link #NORESIZE} not instruct for a resize process.<br/>
     */
    public static enum ResizeMode {

        /**
         * FROM_PROFILE uses Integer.MIN_VALUE and NORESIZE uses Integer.MAX_VALUE as sentinels
         * that isFromProfile and isResize test, and they are never meant as real sizes.
         */
        FROM_PROFILE(Integer.MIN_VALUE, Integer.MIN_VALUE), SIZE_720(1280, 720), SIZE_414(736, 414), NORESIZE(Integer.MAX_VALUE, Integer.MAX_VALUE);

        private final int mWidth;
        private final int mHeight;

        private ResizeMode(int w, int h) {
            mWidth = w;
            mHeight = h;
        }


        /**
         * Both dimensions must match the MIN_VALUE sentinel, so only FROM_PROFILE passes.
         */
        boolean isFromProfile() {
            return (mWidth == Integer.MIN_VALUE && mHeight == Integer.MIN_VALUE);
        }

        public boolean isResize() {
            return (mWidth != Integer.MAX_VALUE || mHeight != Integer.MAX_VALUE);
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }


    }

    private final static String TAG = "RP-Transcode";
    /**
     * Each row is an exclusive {low, high} width range that adjustWidthForNexus4 snaps widths out
     * of.
     */
    protected static final int[][] nexus4Sizes = new int[][] {
        {416, 610},{896, 1250}
    };

    protected static int KILO = 1024;
    protected static int MEGA = KILO * KILO;

    protected static int ONE = 1;
    protected static int FOUR = 4;
    protected static int EIGHT = 8;
    protected static int SIXTEEN = 16;
    protected static int THIRTY_TWO = 32;

    /**
     * This flag is read and written only through synchronized methods, so a cancel from another
     * thread is seen by the transcoding thread.
     */
    protected boolean canceled = false;

    protected File inputFile;
    /**
     * The constructor replaces this default with the profile it is given.
     */
    protected Profile profile = Profile.HD720;

    /**
     * Listeners hear of a state only when it differs from the current one, so repeating the same
     * state fires no callback.
     */
    protected void setState(State aState) {

        if (aState == state) {
            return;
        }

        state = aState;

        for (TranscodingListener tl : listeners) {
            tl.onStateChanged(aState, this);
        }
    }

    /**
     * Unlike setState, this notifies every listener on each call and leaves the stored state
     * unchanged.
     */
    protected void notifyStateUpdate(State aState) {
        for (TranscodingListener tl : listeners) {
            tl.onStateUpdate(aState, this);
        }
    }

    /**
     * Listener interface to be implemented by the enquirer for notifying
     * of the transcoding state and progress.
     */
    public static interface TranscodingListener {

        /**
         * Notifies the client about the state of the transcoding
         */
        public void onStateChanged(State aState, HelixVideoTranscoder aTranscoder);

        /**
         * The progress values sent here lie from 0 to 100 and never go down, because
         * updateProgress and completeProgress both check that before notifying.
         */
        public void onProgress(float aProgress, HelixVideoTranscoder aTranscoder);
        
        public void onStateUpdate(State aState, HelixVideoTranscoder aTranscoder);

    }


    /**
     * By default this runs from 0 to -1; setRange can replace it only while the state is
     * STATE_IDLE.
     */
    protected TimeRange range;

    protected File outputFile;
    protected Context context;
    protected long durationMs;
    /**
     * updateProgress adds each time delta in milliseconds here and divides the total by durationMs
     * to get the percentage.
     */
    protected long processedMs;
    protected MediaCodec decoder = null;
    protected MediaCodec encoder;
    protected MediaFormat inputFormat = null;

    /**
     * configureOutputSize sets these two values from the input size, the profile and the rotation.
     */
    protected int outputWidth;
    protected int outputHeight;

    /**
     * The value -1 means the input has no such track, and setupMuxer then adds no muxer track for
     * it.
     */
    protected int videoTrack = -1;
    protected int audioTrack = -1;

    protected int bitrate = 2000000;

    protected int lastSampleIndex = -1;

    /**
     * These are static, so their instance setters change the value for every transcoder in the
     * process.
     */
    public static String logTag = null;
    public static int maxBuffers = 0;

    protected MediaCodec.BufferInfo bufferInfo;

    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;

    protected byte[] codecData = null;

    protected int videoBufferIndex = -1;
    protected int audioBufferIndex = -1;

    protected byte[] scratchBuffer = null;
    protected int outputBufferIndex = -1;

    protected LinkedList<QueuedBuffer> pendingInputs = new LinkedList<QueuedBuffer>();
    protected LinkedList<QueuedBuffer> pendingOutputs = new LinkedList<QueuedBuffer>();

    /**
     * Pairs a codec buffer index and an optional ByteBuffer with its own BufferInfo, so a pending
     * input or output can be stored and replayed later.
     */
    class QueuedBuffer {
        int index;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer;

        public QueuedBuffer(ByteBuffer mInputBuffer) {
            this();
            buffer = mInputBuffer;
        }
        public QueuedBuffer() {
        }

        /**
         * The argument order (index, time, flags, size, offset) differs from
         * MediaCodec.BufferInfo.set, so each field is assigned by name.
         */
        public void set(int index, long presentationTimeUs, int flags, int chunkSize, int offset) {
            info.flags = flags;
            info.offset = offset;
            info.presentationTimeUs = presentationTimeUs;
            info.size = chunkSize;
            this.index = index;
        }
        
        /**
         * This zeroes the buffer info and rewinds any held buffer so its position is back at 0
         * before reuse; the limit stays as it was.
         */
        void reset(){
            info.set(0, 0, 0, 0);
            if (buffer != null) {
                buffer.rewind();
            }
        }

    }


    /**
     * These stay -1 until setupMuxer adds the matching track.
     */
    protected int videoMuxerTrack = -1;
    protected int audioMuxerTrack = -1;
    protected Muxer muxer;
    protected Format format;
    /**
     * Guards setupMuxer so the muxer is created, given tracks and started only once per instance.
     */
    private boolean muxerReady = false;

    protected State state = State.STATE_IDLE;
    protected Exception error = null;

    protected List<TranscodingListener> listeners = new ArrayList<HelixVideoTranscoder.TranscodingListener>();

    /**
     * The value is a percentage from 0 to 100.
     */
    protected float progress = 0f;
    protected long lastProgressMs = 0;
    protected int frameCount = 0;

    protected boolean finished = false;

    protected long lastInputTime = 0;
    protected long lastOutputTime = 0;

    protected int retryCount = 0;

    protected final Object lock = new Object();
    protected boolean inputEos = false;
    protected boolean outputEos = false;
    protected boolean decoderEos = false;

    /**
     * These are static, so every transcoder instance in the process reads and writes the same
     * timestamps and byte count, which start at -1, -1 and 0.
     */
    public static long lastPts = -1;
    public static long firstPts = -1;
    public static long totalBytes = 0;

    /*
     *  Create a transcoder for the given engine; only AUTO_DETECTED and SURFACE_ANDROID_WRITER are supported.
     */
    public static HelixVideoTranscoder create(File aInputFile, File outputFile, Format format, Profile profile, TranscodingListener aListener, TranscodingEngine engine, Context context) throws TranscodingException {


        // AUTO_DETECTED needs at least API 18 (JELLY_BEAN_MR2) before delegating to the factory,
        // and SURFACE_ANDROID_WRITER delegates with no version check.
        if (engine == TranscodingEngine.AUTO_DETECTED) {
            // transcoding requires at least Android 4.3
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
            }

            return TranscoderFactory.create(aInputFile, outputFile, format, profile, aListener, context);
        } else if (engine == TranscodingEngine.SURFACE_ANDROID_WRITER) {
            return TranscoderFactory.create(aInputFile, outputFile, format, profile, aListener, context);

        } else if (engine == TranscodingEngine.SURFACE_HELIX_WRITER) {
            // SURFACE_HELIX_WRITER, BUFFERED_ENCODING and a null engine all end in the same
            // not-supported exception.
            throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
        }

        throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");

    }

    protected HelixVideoTranscoder(File aInputFile,  File outputFile, Format format, Profile aProfile, TranscodingListener aListener, Context context) {

        inputFile = aInputFile;
        this.outputFile = outputFile;
        this.profile = aProfile;
        this.context = context;
        this.format = format;
        // The listener goes through addListener, so the same object is never registered twice.
        addListener(aListener);

        // intialize range
        range = new TimeRange(0, -1);
    }

    /**
     * Cancels the transcoding process
     */
    public synchronized void cancel() {
        // Only sets the flag; the running pipeline has to poll isCanceled or throwIfCanceled to
        // stop.
        canceled = true;
    }

    public State getState() {
        return state;
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Uses List.contains, so this de-duplication relies on the listener's equals.
     */
    public void addListener(TranscodingListener aTranscodingListener) {
        if (!listeners.contains(aTranscodingListener)) {
            listeners.add(aTranscodingListener);
        }
    }


    /**
     * Holds a start and end in milliseconds; the end is stored unchecked, so the default -1 passes
     * through unchanged.
     */
    public static class TimeRange {

        private final long from;
        private final long to;

        public TimeRange(long from, long to) {

            // A start of zero or below is clamped to 0, so new TimeRange(-500, 3000) holds from 0
            // to 3000.
            if (from > 0)
                this.from = from;
            else
                this.from = 0;

            this.to = to;
        }

        long getFrom() {
            return from;
        }

        long getTo() {
            return to;
        }

        @Override
        public String toString() {
            return "Range : From " + from + " ms " + "---> to :" + to + " ms";
        }

    }


    public void setLogTag(String logTag) {
        HelixVideoTranscoder.logTag = logTag;
    }

    public void setMaxBuffers(int maxBuffers) {
        HelixVideoTranscoder.maxBuffers = maxBuffers;
    }

    // the range can only be changed while idle
    public void setRange(TimeRange timeRange){
        // Calls made once transcoding has begun, or with null, are ignored and the current range
        // is kept.
        if(state == State.STATE_IDLE && timeRange!=null){
            range = timeRange;
        }
    }

    //method assumes video and audio are already available.
    protected void setupMuxer(MediaFormat videoOutputMediaFormat, MediaFormat audioOutputMediaFormat) throws Exception {

        // Both format arguments are read only for tracks that exist, so a format may be null when
        // its track index is -1; later calls do nothing once muxerReady is set.
        if (!muxerReady) {
            Logger.logDebug(TAG, "InputFile : " + inputFile.getAbsolutePath());
            Logger.logDebug(TAG, "OutputFile : " + outputFile.getAbsolutePath());
            Logger.logDebug(TAG, "OutputFile : "+format);
            muxer = Muxer.create(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(), format ,  context);
            if (videoTrack != -1) {
                videoMuxerTrack = muxer.addTrack(videoOutputMediaFormat);
                Logger.logVerbose(TAG, "Selecting Muxer format to be outputVideoFormat mime: " + videoOutputMediaFormat.getString(MediaFormat.KEY_MIME));
            }
            if (audioTrack != -1) {
                audioMuxerTrack = muxer.addTrack(audioOutputMediaFormat);
                Logger.logVerbose(TAG, "Selecting Muxer format to be outputAudioFormat mime: " + audioOutputMediaFormat.getString(MediaFormat.KEY_MIME));
            }

            // Both tracks are added before start, and the flag is set only after start returns, so
            // a failed start leaves the muxer not ready.
            muxer.start();

            muxerReady = true;
        }
    }

    /**
     * Compares Build.MODEL exactly and case-sensitively with "Nexus 4".
     */
    protected static boolean isNexus4() {
        String model = Build.MODEL;
        if (model.equals("Nexus 4"))
            return true;
        return false;
    }

    /**
     * Returns true for the exact models "Nexus 4" and "HTC One", or for a "samsung" manufacturer
     * whose board is on the defect list and is not exempt by hardware name.
     */
    protected static boolean isDefectiveDevice() {
        // boards whose encoder is known to be defective.

        String[] defectiveBoardList = {
                "smdk4x12",
                "MSM8960",
                "universal5410",
                "universal5420",
                "universal5422",
        };

        // hardware check must be in same array index as Build.BOARD.
        // add null if must not check on hardware as well.

        String[] defectiveHardwaresList = {
                null,
                null,
                null,
                null,
                "universal5422",
        };

        boolean defectiveDevice = false;

        String model = Build.MODEL;

        //log the debug data
        Logger.logDebug(TAG, "Version release :" + Build.VERSION.RELEASE);
        Logger.logDebug(TAG, "Model :" + Build.MODEL);
        Logger.logDebug(TAG, "Display :" + Build.DISPLAY);
        Logger.logDebug(TAG, "MANUFACTURER :" + Build.MANUFACTURER);
        Logger.logDebug(TAG, "HARDWARE :" + Build.HARDWARE);
        Logger.logDebug(TAG, "PRODUCT :" + Build.PRODUCT);
        Logger.logDebug(TAG, "Board :" + Build.BOARD);
        Logger.logDebug(TAG, "BRAND :" + Build.BRAND);
        Logger.logDebug(TAG, "DEVICE :" + Build.DEVICE);
        Logger.logDebug(TAG, "FINGERPRINT :" + Build.FINGERPRINT);
        Logger.logDebug(TAG, "HOST :" + Build.HOST);
        Logger.logDebug(TAG, "ID :" + Build.ID);
        Logger.logDebug(TAG, "TAGS :" + Build.TAGS);
        Logger.logDebug(TAG, "TYPE :" + Build.TYPE);
        Logger.logDebug(TAG, "UNKNOWN :" + "unknown");

        // The first matching board ends the loop; a non-null entry at the same index that equals
        // Build.HARDWARE exempts the device, so board universal5422 with hardware universal5422 is
        // not flagged.
        for (int i = 0; i < defectiveBoardList.length ; i++) {
            if (defectiveBoardList[i].equals(Build.BOARD)) {
                String hardwareDefect = defectiveHardwaresList[i];
                //specific device with defect
                Logger.logInfo(TAG, "board with defect :" + Build.BOARD);

                if ((null != hardwareDefect) && hardwareDefect.equals(Build.HARDWARE)) {
                    Logger.logInfo(TAG, "hardware no defect excepetion used for: " + Build.HARDWARE);
                } else {
                    Logger.logError(TAG, "hardware with defect for: " + Build.HARDWARE);
                    defectiveDevice = true;
                }

                break;
            }
        }

        // The board flag counts only together with the manufacturer "samsung", so a listed board
        // from any other maker returns false here.
        if (model.equals("Nexus 4"))
            return true;
        else if (Build.MANUFACTURER.equals("samsung") && defectiveDevice) {
            return true;
        } else if (model.equals("HTC One"))
            return true;

        return false;
    }

    /**
     * On a Nexus 4, moves a width that falls inside one of the nexus4Sizes ranges
     * to the nearest bound of that range.
     */
    protected static int adjustWidthForNexus4(int inWidth) {
        // Every range is checked against the original input width with no early exit; for example
        // 500 lies in (416, 610), and since 110 > 84 it becomes 416, while 1248 lies nearer 1250
        // and becomes 1250.
        if (isNexus4()) {
            int outWidth = inWidth;
            for (int i = 0; i < nexus4Sizes.length; i++) {
                if ((inWidth > nexus4Sizes[i][0]) && (inWidth < nexus4Sizes[i][1])) {
                    // Bounds are exclusive, and an input exactly in the middle of a range goes to
                    // the upper bound.
                    if ((nexus4Sizes[i][1] - inWidth) > (inWidth - nexus4Sizes[i][0])) {
                        outWidth = nexus4Sizes[i][0];
                    } else {
                        outWidth = nexus4Sizes[i][1];
                    }
                }

            }
            Logger.logDebug(TAG, "adjustWidthofNexus4 : isNexus4Device = true inWidth :" + inWidth + ", outWidth: " + outWidth);
            return outWidth;
        }
        return inWidth;
    }

    /**
     * Halves the bitrate on devices with a known encoder defect.
     */
    protected static int adjustBitrateForDevice(int inBitrate) {
        if (isDefectiveDevice()) {
            // Multiplies as a float and truncates, so 9437184 becomes 4718592.
            int updatedBitrate = (int) (inBitrate * .5f);
            Logger.logDebug(TAG, "adjustBitrateOfSpecificDev : isNexus4Device = true inBitrate :" + inBitrate + ", outBitrate: " + updatedBitrate);
            return updatedBitrate;
        }

        return inBitrate;
    }



    protected boolean configureOutputSize() {

        // inputFormat must already be set and must hold integer width and height entries before
        // this is called.
        int inputWidth = inputFormat.getInteger("width");
        int inputHeight = inputFormat.getInteger("height");

        Logger.logDebug(TAG, "Input width = " + inputWidth + " height = " + inputHeight);
        Logger.logDebug(TAG, "profile.isResizing: " + profile.isResizing());

        outputWidth = inputWidth;
        outputHeight = inputHeight;
        boolean resized = false;

        // The suggested size comes from the profile, or from its ResizeMode if one is set.
        int suggestedOutputWidth = profile.getWidth();
        int suggestedOutputHeight = profile.getHeight();

        // if height is bigger than width, PORTRAIT mode.
        if (inputWidth < inputHeight) {
            // For portrait input the suggested size is transposed, so HD720 suggests 720x1280.
            suggestedOutputWidth = profile.getHeight();
            suggestedOutputHeight = profile.getWidth();
            Logger.logInfo(TAG, "Height is bigger than width PORTRAIT, inputWidth =" + inputWidth + ", inputHeight = " + inputHeight);
        }

        // Under NORESIZE the input size is kept but the method still reports true, and output
        // shrinks only when the suggested width is below the input width.
        if (profile != Profile.NOCOMPRESS) {
            if (!profile.isResizing()) {
                resized = true;

                Logger.logVerbose(TAG, "mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
            } else if (suggestedOutputWidth < outputWidth) {
                // only if image size is bigger
                if (inputWidth < inputHeight) {
                    // if Portrait mode
                    outputHeight = adjustWidthForNexus4(suggestedOutputHeight);

                    // finding the outputWidth
                    outputWidth = inputWidth * outputHeight / inputHeight;

                } else {
                    // Landscape example: 1920x1080 with HD720 keeps width 1280 after the Nexus 4
                    // snap and alignment, giving a height of 1080*1280/1920 = 720.
                    outputWidth = adjustWidthForNexus4(suggestedOutputWidth);
                    // Rounds the width up to a multiple of 32, so NEAR_HD720's 1252 becomes 1280
                    // while 864 stays 864.
                    outputWidth = alignUp(outputWidth, 32);
                    // The height follows the aligned width to keep the aspect ratio, with integer
                    // division truncating.
                    outputHeight = inputHeight * outputWidth / inputWidth;
                }
                resized = true;
                Logger.logVerbose(TAG, "suggestedOutputWidth :" + suggestedOutputWidth + "suggestedOutputHeight :" + suggestedOutputHeight);

                Logger.logVerbose(TAG, "mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);

            }

        }

        // From API 21 on, a rotation of 90 or 270 swaps the computed width and height, and this
        // happens after the resize step.
        if(Build.VERSION.SDK_INT >= 21){
            int rotation = getRotation();
            if(rotation == 90 || rotation == 270){
                int temp = outputWidth;
                outputWidth = outputHeight;
                outputHeight = temp;
            }
            Logger.logVerbose(TAG, "rotation : " + rotation +  ", mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
        }

        return resized;

    }

    /**
     * Reads the rotation tag from the input file's metadata and falls back to 0 when the source
     * can't be opened or the tag is missing or not a number.
     */
    public int getRotation() {
        int rotationValue = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(inputFile.getAbsolutePath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotationValue = Integer.parseInt(rotation);
            Logger.logDebug(TAG, "rotationValue : " + rotationValue );

        } catch (Exception e) {

            Logger.logDebug(TAG, "get METADATA_KEY_VIDEO_ROTATION failed : " + inputFile );
        } finally {
            // Release runs on every path, and a failure during release is ignored so the rotation
            // value is still returned.
            try { retriever.release(); } catch (Exception e) { }

        }

        return rotationValue;
    }


    /**
     * 
     * Reflects the state of this transcoding instance. It must return true if the 
     * cancel method was called.
     */
    protected synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * Throws an exception with the reason of cancellation in case cancel
     * was called on this instance of the object.
     * 
     * @throws TranscodingException
     */
    synchronized void throwIfCanceled() throws TranscodingException {
        if (canceled) {
            throw new TranscodingException(State.STATE_CANCELED, " The transcode was canceled from outside source");
        }

    }

    abstract void initCodecs() throws Exception;

    abstract void runPipeline() throws Exception ;

    abstract void drainCodecs() throws Exception;

    /**
     * Integer ceiling to a multiple of align: (1250 + 31) / 32 * 32 = 1280.
     */
    private int alignUp(int n, int align) {
        return ((n + align - 1) / align) * align;
    }

    /**
     * A failing flush or stop is only logged, so release still runs; the field is then nulled, so
     * a second call does nothing.
     */
    protected void releaseDecoder() {

        if (null != decoder) {
            try {
                decoder.flush();
                decoder.stop();
            } catch (Exception e) {
                Logger.logDebug(TAG, "releaseDecoder flush/stop failed");
            }
            decoder.release();
            decoder = null;
        }
    }

    protected void releaseEncoder() {

        Logger.logDebug(TAG, "releasing encoder objects");

        if (null != encoder) {

            try {
                encoder.flush();
                encoder.stop();
            } catch (Exception e) {
                Logger.logDebug(TAG, "releaseEncoder flush/stop failed");
            }

            encoder.release();
            encoder = null;
        }
    }

    /**
     * Stop and release each have their own try, so a failed stop does not skip release.
     */
    protected void releaseMuxer() {

        if (null != muxer) {

            try {
                muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            muxer = null;

        }

    }

    /**
     * Ignores a zero delta; a negative one lowers processedMs but fires no callback.
     */
    protected void updateProgress(int diff) {


        if(diff==0)
            //nothing to update
            return;


        float currentProgress = progress;

        processedMs += diff;

        if(durationMs > 0){
            // The long division truncates before widening to float: 1500 ms processed of 4000 ms
            // gives 150000 / 4000 = 37, and an unknown duration of 0 or less gives 0.
            progress = (processedMs*100)/durationMs;
        }else
            progress = 0;


        if(progress > currentProgress)//never notify about progress that is getting back
            for (TranscodingListener tl : listeners) {
                tl.onProgress(progress, this);
            }

    }

    /**
     * Forces progress to 100 and notifies only if it was below 100.
     */
    protected void completeProgress() {

        float currentProgress = progress;
        progress = 100;
        if(progress > currentProgress)
            for (TranscodingListener tl : listeners) {
                tl.onProgress(progress, this);
            }
    }
    
    /**
     * Before API 21 this caches the encoder's output buffer array for getOutputBuffer; from API 21
     * on it does nothing.
     */
    public void updateOutputBuffers(MediaCodec mediaCodec){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = encoder.getOutputBuffers();
        }
    }
    
    /**
     * Before API 21 the cached array from updateOutputBuffers must be current for this index,
     * while from API 21 on the codec is asked directly.
     */
    public ByteBuffer getOutputBuffer(MediaCodec mediaCodec, int outputBufferIndex){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return outputBuffers[outputBufferIndex];
        }else{
            return mediaCodec.getOutputBuffer(outputBufferIndex);
        }
    }
    
    /**
     * Only before API 21 can a dequeue index signal that the output buffers changed; from API 21
     * on this is always false, so no refresh is triggered.
     */
    public boolean isOutputBuffersChanged(int outputBufferIndex){
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return outputBufferIndex==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ;
        }else{
            return false;
        }
    }
    
    /**
     * fire transcoding procedure.
     * NOTE : should run on background thread.
     */

    abstract State transcode();

}
