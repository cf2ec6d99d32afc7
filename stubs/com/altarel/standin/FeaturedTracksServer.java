/*
 * Serves the audio files found anywhere under a folder over loopback HTTP. The sorted track list
 * is rebuilt on every request, so a track's id is its 1-based position by full path and shifts
 * when files are added or removed. The list needs the authorization header, but authorized checks
 * only the token's shape: text before a colon, then Base64 whose decoded text ends, after its last
 * colon, in a positive number. No key or SDK name is compared. Durations are read from at most the
 * first megabyte of each file.
 */
package com.altarel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the featured tracks server (the real one is not available): serves the audio files
 * of a folder on 127.0.0.1. GET /tracks lists them as JSON (needs the X-RSL-AUTHORIZATION header,
 * "sdkName:base64(apiKey:millis)"); GET /tracks/{id} streams track {id} and /tracks/{id}/image its
 * image (the file of the same base name with a .png or .jpg extension), both with Range support.
 * Track ids number the audio files (.m4a, .mp3, .aac, .wav; profile 1 to 4) in name order from 1; the title is the
 * file's base name, the artist and genre the names of its parent folders, if any
 * ("Artist/Genre/title.m4a"). Start: java com.altarel.standin.FeaturedTracksServer FOLDER [PORT],
 * then point the app's featured_tracks_server_url setting at the printed URL.
 */
public class FeaturedTracksServer {

    private static final List<String> AUDIO = Arrays.asList("m4a", "mp3", "aac", "wav");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File folder;
    private final HttpServer server;

    public FeaturedTracksServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<File> tracks() {
        List<File> files = new ArrayList<File>();
        collect(folder, files);
        files.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return files;
    }

    private static void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, files);
            } else if (AUDIO.contains(extension(f.getName()))) {
                files.add(f);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            List<File> tracks = tracks();
            if (parts.length == 2) {
                if (!authorized(ex.getRequestHeaders().getFirst("X-RSL-AUTHORIZATION"))) {
                    send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", list(tracks).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            int id = Integer.parseInt(parts[2]);
            File file = id >= 1 && id <= tracks.size() ? tracks.get(id - 1) : null;
            if (file != null && parts.length == 4 && parts[3].equals("image")) {
                file = image(file);
            } else if (parts.length != 3) {
                file = null;
            }
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(ex, file);
            }
        } catch (NumberFormatException e) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The token must decode to "key:millis" after the SDK name. */
    private static boolean authorized(String token) {
        if (token == null || token.indexOf(':') <= 0) {
            return false;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(token.substring(token.indexOf(':') + 1)), StandardCharsets.UTF_8);
            int colon = decoded.lastIndexOf(':');
            return colon >= 0 && Long.parseLong(decoded.substring(colon + 1)) > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String list(List<File> tracks) throws IOException {
        StringBuilder json = new StringBuilder();
        json.append("{\"expiryDate\":").append(System.currentTimeMillis() + 24L * 3600 * 1000).append(",\"tracks\":[");
        for (int i = 0; i < tracks.size(); i++) {
            File f = tracks.get(i);
            File genreDir = f.getParentFile();
            boolean hasGenre = !genreDir.equals(folder);
            File artistDir = hasGenre ? genreDir.getParentFile() : null;
            boolean hasArtist = artistDir != null && !artistDir.equals(folder);
            double duration = duration(f);
            long bitrate = duration > 0 ? Math.round(f.length() * 8 / duration) : 0;
            json.append(i == 0 ? "" : ",")
                .append("{\"trackId\":").append(i + 1)
                .append(",\"title\":").append(quote(baseName(f.getName())))
                .append(",\"artists\":[").append(hasArtist ? "{\"name\":" + quote(artistDir.getName()) + "}" : "").append(']')
                .append(",\"genres\":[").append(hasGenre ? quote(genreDir.getName()) : "").append(']')
                .append(",\"profiles\":[{\"profile\":").append(AUDIO.indexOf(extension(f.getName())) + 1)
                .append(",\"bitrate\":").append(bitrate)
                .append(",\"duration\":").append(Math.round(duration))
                .append(",\"fileSize\":").append(f.length())
                .append(",\"filename\":").append(quote(f.getName())).append("}]}");
        }
        return json.append("]}").toString();
    }

    /** Seconds: from the mvhd box of an MP4 file, or the data size and byte rate of a WAV file. */
    private static double duration(File f) throws IOException {
        byte[] data = new byte[(int) Math.min(f.length(), 1 << 20)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(data);
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int mvhd = text.indexOf("mvhd");
        if (mvhd >= 0) {
            int p = mvhd + 4;
            boolean v1 = data[p] == 1;
            p += v1 ? 20 : 12;
            long timescale = readUInt(data, p, 4);
            long length = readUInt(data, p + 4, v1 ? 8 : 4);
            return timescale > 0 ? (double) length / timescale : 0;
        }
        int fmt = text.indexOf("fmt ");
        int dataChunk = text.indexOf("data", Math.max(fmt, 0));
        if (text.startsWith("RIFF") && fmt > 0 && dataChunk > 0) {
            long byteRate = Long.reverseBytes(readUInt(data, fmt + 16, 4) << 32);
            long size = Long.reverseBytes(readUInt(data, dataChunk + 4, 4) << 32);
            return byteRate > 0 ? (double) size / byteRate : 0;
        }
        return 0;
    }

    private static long readUInt(byte[] data, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count && offset + i < data.length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static File image(File track) {
        for (String ext : new String[] { "png", "jpg" }) {
            File image = new File(track.getParentFile(), baseName(track.getName()) + "." + ext);
            if (image.isFile()) {
                return image;
            }
        }
        return null;
    }

    /** Sends the file, or the part a "bytes=from-to" Range header asks for (206), or 416. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String ext = extension(file.getName());
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
                : ext.equals("mp3") ? "audio/mpeg" : ext.equals("wav") ? "audio/wav" : "audio/mp4";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        long count = to - from + 1;
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    public static void main(String[] args) throws IOException {
        FeaturedTracksServer server = new FeaturedTracksServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("featured tracks stand-in on " + server.getUrl() + " serving " + new File(args[0]).getAbsolutePath());
    }
}
