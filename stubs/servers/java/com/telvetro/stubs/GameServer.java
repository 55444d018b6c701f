// Stand-in for the game's servers (data/web/cdn file hosts, port-forward, logic and support servers; not rebuilt here).
// HTTP on 127.0.0.1:18480, serving a data folder (default stubs/servers/data) and answering the posts the app makes.
// Every request is logged and recorded (method, path, body) for tests.
package com.telvetro.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {
    public static final int PORT = 18480;
    public static final File DEFAULT_DATA_DIR = new File("stubs/servers/data");

    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final List<Request> requestList = new CopyOnWriteArrayList<>();
    private volatile File dataDir = DEFAULT_DATA_DIR;
    private HttpServer server;
    private ExecutorService executor;

    public void start() throws IOException {
        start(DEFAULT_DATA_DIR);
    }

    public void start(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::Handle);
        server.start();
        System.out.println("[GameServer] started on 127.0.0.1:" + PORT + ", data " + dataDir.getAbsolutePath());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.out.println("[GameServer] stopped");
    }

    /** Serves another data folder from the next request on. */
    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    /** A copy of the requests recorded so far, oldest first. */
    public List<Request> getRequests() {
        return new ArrayList<>(requestList);
    }

    public void clearRequests() {
        requestList.clear();
    }

    private void Handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request req = new Request(method, path, body);
            requestList.add(req);
            System.out.println("[GameServer] " + req);

            if ("POST".equals(method)) {
                String ack = Answer(path, body);
                if (null == ack) Send(ex, 404, new byte[0]);
                else Send(ex, 200, ack.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(dataDir, path);
            if (!file.isFile()) Send(ex, 404, new byte[0]);
            else Send(ex, 200, Files.readAllBytes(file.toPath()));
        } finally {
            ex.close();
        }
    }

    /** The answer to a post, or null (404) for an unknown one. */
    private String Answer(String path, String body) throws IOException {
        if (path.matches("/port-forward/[^/]+/ReqTempActive")) return "{\"ret\":0}";
        if (path.equals("/logic/ReqDeviceMsg")) {
            String ack = ReadDataOrNull("device_msg.json");
            return null != ack ? ack : "{\"ret\":0,\"formerTempActiveId\":\"\",\"reviewSpyFlag\":false}";
        }
        if (path.equals("/logic/hot-update-check")) {
            // The data folder's hot_update.json when its target_version_code is above the request's version_code.
            String ack = ReadDataOrNull("hot_update.json");
            if (null == ack) return "{\"result\":false}";
            int iReqVersionCode = JsonParser.parseString(body).getAsJsonObject().get("version_code").getAsInt();
            JsonObject oAck = JsonParser.parseString(ack).getAsJsonObject();
            return oAck.get("target_version_code").getAsInt() > iReqVersionCode ? ack : "{\"result\":false}";
        }
        if (path.equals("/support/L-ReportLogCtnr")) return "{\"ret\":true}";
        return null;
    }

    private String ReadDataOrNull(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static void Send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }
}
