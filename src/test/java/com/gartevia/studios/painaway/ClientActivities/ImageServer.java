package com.gartevia.studios.painaway.ClientActivities;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Test helper: serves a small PNG at /photo.png on 127.0.0.1 (any other path is a 404). */
final class ImageServer {

    private final HttpServer http;

    ImageServer() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, Color.ORANGE.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/photo.png");
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) png.writeTo(out);
            }
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    void stop() {
        http.stop(0);
    }
}
