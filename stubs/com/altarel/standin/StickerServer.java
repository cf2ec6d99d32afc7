package com.altarel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the cloud sticker server (the real one is not available): serves the sticker images
 * of a folder on 127.0.0.1. Each subfolder is a category, named by the folder and numbered in name
 * order from 1; its images (.webp, .png) are the stickers, numbered in name order from 1.
 * GET /stickers lists the categories as JSON ({"expiryDate", "categories": [{"id", "name",
 * "modDate", "validStickerIds"}]}, valid for a day); GET /all sends a ZIP of
 * "categoryId/stickerId.webp" with every sticker. Both need the X-RSL-AUTHORIZATION header.
 * Start: java com.altarel.standin.StickerServer FOLDER [PORT], then point the app's
 * sticker_service_url setting at the printed URL.
 */
public class StickerServer {

    private static final List<String> IMAGES = Arrays.asList("webp", "png");

    private final File folder;
    private final HttpServer server;

    public StickerServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/stickers", this::handle);
        server.createContext("/all", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<File> sorted(File dir, boolean directories) {
        List<File> files = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                int dot = f.getName().lastIndexOf('.');
                if (directories ? f.isDirectory() : f.isFile() && IMAGES.contains(f.getName().substring(dot + 1).toLowerCase())) {
                    files.add(f);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String token = ex.getRequestHeaders().getFirst("X-RSL-AUTHORIZATION");
            if (token == null || token.indexOf(':') <= 0) {
                send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestURI().getPath().equals("/stickers")) {
                send(ex, 200, "application/json", categories().getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestURI().getPath().equals("/all")) {
                send(ex, 200, "application/zip", archive());
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String categories() {
        StringBuilder json = new StringBuilder();
        json.append("{\"expiryDate\":").append(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)).append(",\"categories\":[");
        List<File> dirs = sorted(folder, true);
        for (int i = 0; i < dirs.size(); i++) {
            List<File> stickers = sorted(dirs.get(i), false);
            long modDate = dirs.get(i).lastModified();
            StringBuilder ids = new StringBuilder();
            for (int j = 0; j < stickers.size(); j++) {
                modDate = Math.max(modDate, stickers.get(j).lastModified());
                ids.append(j > 0 ? "," : "").append(j + 1);
            }
            json.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1)
                    .append(",\"name\":\"").append(dirs.get(i).getName().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"modDate\":").append(modDate)
                    .append(",\"validStickerIds\":[").append(ids).append("]}");
        }
        return json.append("]}").toString();
    }

    private byte[] archive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<File> dirs = sorted(folder, true);
            for (int i = 0; i < dirs.size(); i++) {
                List<File> stickers = sorted(dirs.get(i), false);
                for (int j = 0; j < stickers.size(); j++) {
                    zip.putNextEntry(new ZipEntry((i + 1) + "/" + (j + 1) + ".webp"));
                    zip.write(Files.readAllBytes(stickers.get(j).toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StickerServer server = new StickerServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getUrl());
    }
}
