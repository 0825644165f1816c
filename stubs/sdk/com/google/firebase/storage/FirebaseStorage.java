// Stand-in for Firebase Storage: objects are files in a temporary folder, served over HTTP on 127.0.0.1.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    /** A new token per upload, so a replaced object gets a new download URL. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static File folder;
    private static HttpServer server;

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /**
     * Objects are files in one temporary folder made on first use, instead of the cloud bucket the
     * real class uses.
     */
    static synchronized File objectFile(String path) {
        if (folder == null) {
            try {
                folder = Files.createTempDirectory("storage").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new File(folder, path);
    }

    static void uploaded(String path) {
        TOKENS.put(path, UUID.randomUUID().toString());
    }

    static synchronized String downloadUrl(String path) {
        // The local server starts on the first download URL; real URLs point at Firebase's hosted
        // storage.
        if (server == null) {
            startServer();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path + "?token=" + TOKENS.get(path);
    }

    /** Started from a daemon thread, so its threads are daemons and never hold the JVM open. */
    private static void startServer() {
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    server.createContext("/", new HttpHandler() {
                        @Override
                        public void handle(HttpExchange exchange) throws IOException {
                            // The token in the URL is not checked, unlike real download URLs.
                            File file = objectFile(exchange.getRequestURI().getPath().substring(1));
                            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                            try (OutputStream out = exchange.getResponseBody()) {
                                out.write(body);
                            }
                        }
                    });
                    server.start();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server == null) {
            throw new IllegalStateException("Storage server did not start");
        }
    }
}
