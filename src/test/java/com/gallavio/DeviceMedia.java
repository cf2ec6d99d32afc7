package com.gallavio;

import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.util.Path;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The device's media part of the start (StartRunner): the MP4 and M4A files the SDK opens, by path or
 * by descriptor, are read as a device reads them. The metadata retriever and the media player know a
 * file's duration (and picture size), the extractor ({@link Extractor}, with isoparser) lists its
 * tracks and gives their samples with their times, and the AAC decoder (jcodec's) turns the audio
 * samples into 16-bit PCM.
 */
final class DeviceMedia {

    private DeviceMedia() {
    }

    static void install() {
        // a file opened by its descriptor is known by its path
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String path = offset == 0 ? path(fd) : null;
            if (path == null) {
                return fd.toString() + offset;
            }
            open(path);
            return path;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long duration = open(ReflectionHelpers.getField(source, "dataSource"));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, new AacDecoder()));
    }

    /** Opens the file as the device does: an MP4 file's metadata for the retriever; its duration in ms, or -1 when it is none. */
    static long open(String path) {
        File file = new File(path);
        byte[] head = new byte[8];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(head) == head.length && new String(head, 4, 4, "ISO-8859-1").equals("ftyp") ? StartRunner.readMetadata(file) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String path(FileDescriptor fd) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The device's media extractor: an MP4 file's tracks, their samples one by one with their times, and seeking. */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private final List<Track> tracks = new ArrayList<>();
        private int selected = -1;
        /** The selected track's sample times in microseconds, and its end. */
        private long[] times;
        private int sample;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            if (path.startsWith("http")) {
                setDataSource(path, new HashMap<>());
                return;
            }
            if (open(path) < 0) {
                throw new IOException("Failed to instantiate extractor.");
            }
            tracks.addAll(MovieCreator.build(path).getTracks());
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException {
            if (path.startsWith("http")) {
                // a stream from a server (a featured track's preview) is read whole before its tracks
                URLConnection connection = new URL(path).openConnection();
                headers.forEach(connection::setRequestProperty);
                File file = File.createTempFile("stream", ".mp4");
                file.deleteOnExit();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                path = file.getPath();
            }
            setDataSource(path);
        }

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            String path = offset == 0 ? path(fd) : null;
            setDataSource(path == null ? "" : path);
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            Track track = tracks.get(index);
            SampleEntry entry = track.getSampleDescriptionBox().getSampleEntry();
            MediaFormat format = new MediaFormat();
            if (entry instanceof AudioSampleEntry) {
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, (int) ((AudioSampleEntry) entry).getSampleRate(),
                        ((AudioSampleEntry) entry).getChannelCount());
                ESDescriptorBox esds = Path.getPath((AudioSampleEntry) entry, "esds");
                format.setByteBuffer("csd-0", ByteBuffer.wrap(esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes()));
            } else if ("vide".equals(track.getHandler())) {
                format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, (int) track.getTrackMetaData().getWidth(),
                        (int) track.getTrackMetaData().getHeight());
            } else {
                format.setString(MediaFormat.KEY_MIME, "text/" + entry.getType());
            }
            format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1000000 / track.getTrackMetaData().getTimescale());
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
            Track track = tracks.get(index);
            long[] durations = track.getSampleDurations();
            times = new long[durations.length + 1];
            long total = 0;
            for (int i = 0; i < durations.length; i++) {
                total += durations[i];
                times[i + 1] = total * 1000000 / track.getTrackMetaData().getTimescale();
            }
            selected = index;
            sample = 0;
        }

        @Implementation
        protected void unselectTrack(int index) {
            if (index == selected) {
                selected = -1;
            }
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return selected != -1 && sample < times.length - 1 ? selected : -1;
        }

        @Implementation
        protected long getSampleTime() {
            return getSampleTrackIndex() != -1 ? times[sample] : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (getSampleTrackIndex() == -1) {
                return -1;
            }
            buffer.clear();
            buffer.position(offset);
            buffer.put(tracks.get(selected).getSamples().get(sample).asByteBuffer());
            buffer.flip();
            buffer.position(offset);
            return buffer.remaining();
        }

        @Implementation
        protected boolean advance() {
            if (getSampleTrackIndex() != -1) {
                sample++;
            }
            return getSampleTrackIndex() != -1;
        }

        /** To the sample at or before the time (each audio sample is a sync sample), or to the end past the last one. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            sample = 0;
            while (selected != -1 && sample < times.length - 1 && times[sample + 1] <= timeUs) {
                sample++;
            }
        }

        @Implementation
        protected void release() {
            for (Track track : tracks) {
                try {
                    track.close();
                } catch (IOException e) {
                    // the file is closed already
                }
            }
            tracks.clear();
            selected = -1;
        }
    }

    /**
     * The device's AAC decoder: each input is one AAC frame of the stream the format's csd-0 describes,
     * each output that frame's PCM, 16-bit in the device's byte order.
     */
    private static final class AacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        /** One decoder a codec: each codec is configured and fed on its own thread. */
        private final ThreadLocal<UnaryOperator<byte[]>> decoder = new ThreadLocal<>();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
            byte[] config = new byte[csd.remaining()];
            csd.get(config);
            try {
                decoder.set((UnaryOperator<byte[]>) JAAD.loadClass(Jaad.class.getName()).getConstructor(byte[].class).newInstance(config));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unsupported AAC stream", e);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) {
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                out.put(decoder.get().apply(frame));
            }
        }
    }

    /** JAAD's decoder of one AAC stream (jcodec's copy), loaded by {@link #JAAD}: a frame in, its PCM out. */
    public static final class Jaad implements UnaryOperator<byte[]> {
        private final Decoder decoder;

        public Jaad(byte[] config) throws IOException {
            decoder = new Decoder(config);
        }

        @Override
        public byte[] apply(byte[] frame) {
            SampleBuffer pcm = new SampleBuffer();
            pcm.setBigEndian(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            try {
                decoder.decodeFrame(frame, pcm);
            } catch (IOException e) {
                throw new IllegalStateException("AAC frame not decoded", e);
            }
            return pcm.getData();
        }
    }

    /**
     * Loads JAAD with the multiplier of its noise generator (perceptual noise substitution, which
     * ffmpeg's encoder uses) made odd: as shipped it is even (1015568748), so the generator's state
     * runs down to 0, a noise band's energy is 0, its samples become NaN and the frames that carry
     * noise, and the next ones, decode to silence.
     */
    private static final ClassLoader JAAD = new ClassLoader(DeviceMedia.class.getClassLoader()) {
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("net.sourceforge.jaad.") && !name.equals(Jaad.class.getName())) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    for (int i = 0; name.endsWith(".ICStream") && i + 4 < code.length; i++) {
                        // the CONSTANT_Integer 1015568748 (0x3c88596c) becomes 1015568749
                        if (code[i] == 3 && code[i + 1] == 0x3c && code[i + 2] == (byte) 0x88 && code[i + 3] == 0x59 && code[i + 4] == 0x6c) {
                            code[i + 4] = 0x6d;
                        }
                    }
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    };
}
