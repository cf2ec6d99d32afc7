package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Stand-in for the device's codec pipeline: the transcoder TranscoderFactory makes. MediaCodec
 * does not run here, so the samples of the time range are copied from the input tracks to the
 * muxer as they are, without decoding or re-encoding; the profile's size and bitrate are not
 * applied. States, progress, range and cancelling work as HelixVideoTranscoder defines them.
 */
class PassThroughTranscoder extends HelixVideoTranscoder {
    private MediaExtractor extractor;
    private MediaFormat audioFormat;
    private long fromUs;
    private long toUs;

    PassThroughTranscoder(File inputFile, File outputFile, Format format, Profile profile, TranscodingListener listener, Context context) {
        super(inputFile, outputFile, format, profile, listener, context);
    }

    @Override
    void initCodecs() throws Exception {
        extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.getAbsolutePath());
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            if (videoTrack == -1 && mime.startsWith("video/")) {
                videoTrack = i;
                inputFormat = trackFormat;
            } else if (audioTrack == -1 && mime.startsWith("audio/")) {
                audioTrack = i;
                audioFormat = trackFormat;
            }
        }
        if (videoTrack == -1) {
            throw new TranscodingException(State.STATE_FAILED, "No video track in " + inputFile);
        }
        long inputDurationMs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
        long toMs = (range.getTo() > 0 && (inputDurationMs == 0 || range.getTo() < inputDurationMs)) ? range.getTo() : inputDurationMs;
        fromUs = range.getFrom() * 1000;
        toUs = toMs * 1000;
        durationMs = Math.max(0, toMs - range.getFrom());
    }

    @Override
    void runPipeline() throws Exception {
        setupMuxer(inputFormat, audioFormat);
        extractor.selectTrack(videoTrack);
        if (audioTrack != -1) {
            extractor.selectTrack(audioTrack);
        }
        extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        bufferInfo = new MediaCodec.BufferInfo();
        long lastMs = 0;
        while (true) {
            throwIfCanceled();
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            buffer.position(0);
            buffer.limit(size);
            long timeUs = extractor.getSampleTime();
            if (toUs > 0 && timeUs > toUs) {
                break;
            }
            int track = extractor.getSampleTrackIndex() == videoTrack ? videoMuxerTrack : audioMuxerTrack;
            bufferInfo.set(0, size, Math.max(0, timeUs - fromUs), extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, bufferInfo);
            frameCount++;
            long doneMs = Math.max(0, timeUs - fromUs) / 1000;
            updateProgress((int) Math.max(0, doneMs - lastMs));
            lastMs = Math.max(lastMs, doneMs);
            if (!extractor.advance()) {
                break;
            }
        }
    }

    @Override
    void drainCodecs() throws Exception {
        // Nothing is queued in the stand-in pipeline; the muxer is stopped in releaseMuxer.
    }

    @Override
    State transcode() {
        setState(State.STATE_TRANSCODING);
        try {
            initCodecs();
            runPipeline();
            drainCodecs();
            releaseMuxer();
            completeProgress();
            setState(State.STATE_FINISHED);
        } catch (TranscodingException e) {
            error = e;
            setState(e.getState());
        } catch (Exception e) {
            error = e;
            setState(State.STATE_FAILED);
        } finally {
            releaseMuxer();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
        notifyStateUpdate(state);
        return state;
    }
}
