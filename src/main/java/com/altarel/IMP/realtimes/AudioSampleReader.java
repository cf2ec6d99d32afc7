package com.altarel.IMP.realtimes;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes audio data from a given AudioTrack on its own thread. The audio is sampled at regular intervals
 * (see minStep parameter) and the max amplitude of each step is stored into a data structure.
 */
@TargetApi(16)
public class AudioSampleReader
{
    private static final String TAG = "RP-RealTimes";
    
    private final URL sourceUrl;
    private AssetFileDescriptor assetFd;
    private FileDescriptor fileDescriptor;
    
    private Object lock = new Object();
    private volatile boolean cancelled;
    
    private Thread thread;
    private AudioSampleCallback listener;
    
    private final long minStepUs;           // minimum space in time between two samples (at least 200ms)
    private long maxDurationUs;             // if provided, this will cut the length of the track to max value
    
    private MediaFormat audioFormat;
    private int audioTrackIndex;
    
    private final AudioSampleInfo sampleInfo;
    private boolean seekable;
    
    private int referenceFrameCount;
    
    public static interface AudioSampleCallback
    {
        /**
         * Used for publishing progress updates while decoding is taking place.
         *
         * @param progress a value in the range [0..1] representing a percentage
         */
        void onProgressChanged(float progress);
        
        void onDataReady(AudioSampleInfo data);
        
        void onError(Exception exception);
    }
    
    /**
     * This class holds the amplitude levels that have been sampled throughout the audio data source (after decoding)
     */
    public static class AudioSampleInfo
    {
        private float[] samples;
        private int sampleCount;
        private int capacity;
        
        private long startTime;
        private long endTime;
        private long stepTime;
        
        public AudioSampleInfo()
        {
            // The buffer starts with room for 1024 samples and grows on demand.
            samples = new float[1024];
            sampleCount = 0;
            capacity = 1024;
        }
        
        protected void addSample(float value)
        {
            // The count is incremented before the capacity check, so thisIndex is the old count.
            int thisIndex = sampleCount++;
            if (capacity <= thisIndex) {
                growBuffer();
            }
            
            samples[thisIndex] = value;
        }
        
        public int getSampleCount()
        {
            return sampleCount;
        }
        
        public long getStartTime()
        {
            return startTime;
        }
        
        protected void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }

        public float[] getSamples()
        {
            // Returns a copy holding only the filled entries.
            float[] copyData = new float[sampleCount];
            System.arraycopy(samples, 0, copyData, 0, copyData.length);
            return copyData;
        }
        
        public long getEndTime()
        {
            return endTime;
        }

        protected void setEndTime(long endTime)
        {
            this.endTime = endTime;
        }

        public long getStepTime()
        {
            return stepTime;
        }

        protected void setStepTime(long stepTime)
        {
            this.stepTime = stepTime;
        }

        private void growBuffer()
        {
            // Each growth is 1.6 times the previous capacity: 1024 becomes 1638, then 2620.
            capacity = (int) (capacity * 1.6f);
            
            float[] newBuffer = new float[capacity];
            System.arraycopy(samples, 0, newBuffer, 0, samples.length);
            samples = newBuffer;
        }
    }
    
    /**
     * Initializes the reader for a specific audio source and a minimum step time between audio samples
     *
     * @param audioSource audio source used for decoding
     * @param listener audio sample callback listener
     * @param minStep the minimum time interval between samples (in microseconds)
     * @param maxDuration the maximum duration for which the reader should decode audio data (-1 if none)
     */
    public AudioSampleReader(AudioTrack audioSource, AudioSampleCallback listener, long minStep, long maxDuration)
    {
        if (audioSource == null || listener == null) {
            throw new IllegalArgumentException("you can't pass null as argument");
        }
        
        // Only the section at time 0 supplies the URL that gets decoded.
        this.sourceUrl = audioSource.getSectionAt(0L).getUrl();
        // Sources with the "flac" extension are stepped through sample by sample in seekExtractor
        // instead of using seekTo().
        this.seekable = isSeekableSource(this.sourceUrl.getExtension());
        this.listener = listener;
        // Steps below 200,000 µs (200 ms) are raised to it, so 50,000 becomes 200,000; minStepUs
        // is therefore never zero.
        this.minStepUs = Math.max(minStep, 200000);
        this.maxDurationUs = maxDuration;
        this.sampleInfo = new AudioSampleInfo();
    }

    /**
     * Used to kick off the reading of the audio data. The reader will decode the audio on its own thread, report
     * progress to the listener and hand over the sampled data once done. Cancelling the reader can be done by
     * invoking cancel().
     */
    public void start()
    {
        // Any earlier thread is interrupted and dropped before a new one is created, so at most
        // one thread is referenced at a time.
        synchronized (lock) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            
            thread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // The source is opened once, on the worker thread, and kept open for later
                        // runs.
                        if (assetFd == null && fileDescriptor == null) {
                            openSource();
                        }

                        // The first run starts at end time 0. A later start() resumes at the end
                        // time of the previous run and appends to the same sampleInfo.
                        decodeAudio(sampleInfo.getEndTime(), sampleInfo, listener);
                        
                        // After cancel() the decode returns early, and no data is handed over.
                        if (cancelled) {
                            return;
                        }
                        
                        listener.onDataReady(sampleInfo);
                    }
                    catch (Exception ex) {
                        // The field is re-read here because cancel() sets it to null to suppress
                        // callbacks.
                        if (listener != null) {
                            listener.onError(ex);
                        }
                    }
                }
            }, "AudioSampleReader");

            thread.start();
        }
    }
    
    private void openSource() throws Exception
    {
        synchronized (lock) {
            // For "asset" URLs the asset path comes from the "p" query parameter.
            if (sourceUrl.getScheme().equalsIgnoreCase("asset")) {
                assetFd = openAssetDescriptor(sourceUrl.getQueryParam("p"));
            }
            else {
                fileDescriptor = openDescriptor(sourceUrl);
            }
        }
    }
    
    /**
     * Decodes the audio data starting at the given base time. The peak amplitude of each sampled step is stored
     * in the given info and progress is published to the listener as the decoding takes place.
     */
    private void decodeAudio(long baseTime, AudioSampleInfo res, AudioSampleCallback listener) throws Exception
    {
        long now = System.currentTimeMillis();

        MediaExtractor extractor = new MediaExtractor();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaCodec decoder = null;
        
        try {
            // An asset descriptor can point into a larger file, so both readers need its offset
            // and length, not just the descriptor.
            if (assetFd != null) {
                FileDescriptor fd = assetFd.getFileDescriptor();
                long offset = assetFd.getStartOffset();
                long length = assetFd.getLength();
                
                extractor.setDataSource(fd, offset, length);
                retriever.setDataSource(fd, offset, length);
            }
            else {
                // The descriptor is reopened if it has been closed since the previous run.
                if (!fileDescriptor.valid()) {
                    openSource();
                }
                
                extractor.setDataSource(fileDescriptor);
                retriever.setDataSource(fileDescriptor);
            }
            
            // The audio track is looked up once and cached. The first track whose MIME type
            // contains "audio" wins.
            if (audioFormat == null) {
                int trackCount = extractor.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.contains("audio")) {
                        audioTrackIndex = i;
                        audioFormat = extractor.getTrackFormat(audioTrackIndex);
                    }
                    
                    if (audioFormat != null) {
                        break;
                    }
                }
                
                if (audioFormat == null) {
                    throw new IOException("Failed to decode  media format");
                }
            }

            boolean mainRun = (baseTime == 0);
            int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            String mimeType = audioFormat.getString(MediaFormat.KEY_MIME);
            int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // A missing or non-numeric duration makes parseInt throw, which start() reports
            // through onError. Example: "12345" ms becomes 12,345,000 µs.
            long duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); // retriever gives duration in ms
            duration *= 1000; // expects microseconds
            // The start time holds the track's whole duration: WaveformViewController reads it as such.
            res.setStartTime(duration);

            // The remaining time after baseTime, capped by maxDurationUs unless it is -1. Example:
            // duration 30,000,000, baseTime 10,000,000 and max 15,000,000 give 15,000,000.
            long totalDuration = (maxDurationUs == -1)
                                    ? duration - baseTime
                                    : Math.min(maxDurationUs, duration - baseTime);
            
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.logDebug(TAG, "Track info: mime:" + mimeType + " sampleRate:" + sampleRate + " channels:" + channels
                                                                                                                     + " duration(us):" + duration);
            }

            decoder = MediaCodec.createDecoderByType(mimeType);
            if (decoder == null) {
                throw new IOException("Failed to create decoder for type: " + audioFormat.toString());
            }

            decoder.configure(audioFormat, null, null, 0);
            decoder.start();

            // These buffer arrays are indexed by the indices returned from the dequeue calls. The
            // output array must be refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
            extractor.selectTrack(audioTrackIndex);

            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;

            long currentTime = 0;
            long currentProcessedTime = 0;

            int waitCount = 0;
            int sampleCount = 0;

            // This is the seek target. It starts at baseTime and grows by one step for each queued
            // input.
            long cachedDuration = baseTime;

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            seekExtractor(extractor, baseTime);

            // 10 iterations at most without an output data buffer
            while (!sawOutputEOS && waitCount < 10) {
                waitCount++;

                if (!sawInputEOS) {
                    int inputIndex = decoder.dequeueInputBuffer(5000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                        int size = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the track is exhausted. An empty buffer flagged
                        // end-of-stream is queued so the decoder flushes its remaining output.
                        if (size < 0) {
                            size = 0;
                            sawInputEOS = true;
                        } else {
                            currentTime = extractor.getSampleTime();

                            // Progress counts steps, not real sample times. With a 200,000 µs step
                            // and a 10,000,000 µs total, 50 inputs reach 1.0.
                            currentProcessedTime += this.minStepUs;
                            float progress = (duration == 0 ? 0 : (currentProcessedTime * 1.0f) / totalDuration);
                            listener.onProgressChanged(progress);
                        }

                        decoder.queueInputBuffer(inputIndex, 0, size, currentTime, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
 
                        // Advance the extractor by one step (or one sample if there is no step)
                        if (!sawInputEOS) {
                            // Seeking ahead by one step means only about one compressed frame per
                            // step is decoded, and each non-empty output buffer yields one
                            // amplitude value.
                            if (this.minStepUs != 0) {
                                cachedDuration += this.minStepUs;
                                seekExtractor(extractor, cachedDuration);
                            }
                            else {
                                extractor.advance();
                            }
                        }
                    }
                }

                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 5000);
                switch (outIndex) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;

                    // The channel count used below stays the one read from the track format.
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        decoderOutputBuffers = decoder.getOutputBuffers();
                        break;

                    default:
                        if (bufferInfo.size > 0) {
                            waitCount = 0;
                        }

                        ByteBuffer outputBuffer = decoderOutputBuffers[outIndex];
                        // Output is read as interleaved 16-bit PCM in native byte order. The short
                        // view is taken before clear() resets the byte buffer's position and
                        // limit.
                        ShortBuffer sourceNativeBuf = outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                        outputBuffer.clear();
                        
                        // No data in the buffer => skip it
                        if (bufferInfo.size > 0) {
                            // Frames per buffer: for example, 4096 shorts in stereo give 2048
                            // frames.
                            int readSamples = sourceNativeBuf.remaining() / channels;
                            
                            // peak amplitude of each channel
                            int[] channelMaxValues = new int[channels];
                            for (int i = 0; i < readSamples; i++) {
                                for (int channel = 0; channel < channels; channel++) {
                                    int sourceValue = sourceNativeBuf.get(i * channels + channel);
                                    // Math.abs(-32768) is 32768, so a normalized peak can reach
                                    // 32768 / 32767, about 1.00003.
                                    channelMaxValues[channel] = Math.max(Math.abs(sourceValue), channelMaxValues[channel]);
                                }
                            }

                            float max = 0;
                            for (int i = 0; i < channels; i++) {
                                max = Math.max(max, channelMaxValues[i]);
                            }

                            max = max / Short.MAX_VALUE;
                            res.addSample(max);

                            ++sampleCount;
                        }

                        // Every dequeued output index must be released, otherwise the decoder runs
                        // out of buffers.
                        decoder.releaseOutputBuffer(outIndex, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }
                        
                        break;
                }
                
                // The first run reads up to the requested duration, later runs stop at the sample count of the first run
                if ((mainRun && currentProcessedTime > totalDuration) || (!mainRun && sampleCount == referenceFrameCount)) {
                    break;
                }
                
                // A cancel leaves the end time and the reference count unchanged. The finally
                // block still releases the codec.
                if (cancelled) {
                    return;
                }
            }
            
            // The end time becomes the start of the next run. The step time divides it by all
            // samples collected so far: 10,000,000 µs over 50 samples gives 200,000 µs. Zero
            // samples throw an ArithmeticException.
            duration = baseTime + totalDuration;
            res.setEndTime(duration);  
            res.setStepTime(duration / res.getSampleCount());  
            
            // The sample count of the first run is the point later runs stop at
            if (mainRun) {
                referenceFrameCount = res.getSampleCount();
            }
        }
        finally {
            // This runs on every exit path, including cancellation and exceptions.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            
            retriever.release();
            extractor.release();
        }
           
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.logDebug(TAG, "Completed in: " + (System.currentTimeMillis() - now));
            Logger.logDebug(TAG, "Frame #: " + res.getSampleCount());
        }
        
        // This is reached only when the loop was not cancelled.
        listener.onProgressChanged(1.0f);
    }
    
    /**
     * When seekable, the extractor jumps to the nearest sync sample. Otherwise it can only move
     * forward, advancing until a sample at or after baseTime, or until the end (-1).
     */
    private void seekExtractor(MediaExtractor extractor, long baseTime)
    {
        if (seekable) {
            extractor.seekTo(baseTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        else {
            long sampleTime = extractor.getSampleTime();
            while (sampleTime != -1 && sampleTime < baseTime) {
                extractor.advance();
                sampleTime = extractor.getSampleTime();
            }
        }
    }
    
    public void cancel()
    {
        cancelled = true;
        // A null listener does not stop the worker. It relies on the cancelled flag.
        listener = null;  // not decoding anymore? -> no more callbacks!
        
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
    
    private static AssetFileDescriptor openAssetDescriptor(String assetPath) throws IOException
    {
        return ApplicationHolder.getInstance().getActivity().getAssets().openFd(assetPath);
    }
    
    private static FileDescriptor openDescriptor(URL url) throws IOException, InterruptedException
    {
        FileDescriptor fd = null;
        String scheme = url.getScheme();
        
        if (scheme.equalsIgnoreCase("file")) {
            String path = url.getPath();
            fd = openLocalFile(path);
        }
        else if (scheme.equalsIgnoreCase("vzw")) {
            String cpFilename = VerizonDevice.normalizeUrl(url).getSpec();
            fd = openLocalFile(cpFilename);
        }
        else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            String path = url.getSpec();
            fd = openLocalFile(path);
        }
        
        return fd;
    }

    /**
     * The comparison is case-sensitive, and a null extension counts as seekable.
     */
    private static boolean isSeekableSource(String extension)
    {
        return !"flac".equals(extension);
    }

    private static FileDescriptor openLocalFile(String path) throws IOException
    {
        // do not close this input stream, otherwise our FD is closed as well!
        File file = new File(path);
        return new FileInputStream(file).getFD();
    }
}
