// Stand-in for the channel's session-verify server (https://sdk.9game.cn/cp/account.verifySession; not rebuilt here).
// HTTPS on 127.0.0.1:443 with the keystore named by -Dtest.tls.keystore (password "changeit"); the host name is
// pointed here by the JVM's hosts file. Recomputes the sign from the sid and the game's app_key.
package com.telvetro.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telvetro.jean.Md5Helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import cn.ninegame.gamesdk.util.SignUtil;

public final class VerifyServer {
    public static final int PORT = 443;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String appKey;
    private HttpsServer server;

    public VerifyServer(String appKey) {
        this.appKey = appKey;
    }

    public void start() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cp/account.verifySession", this::Handle);
        server.start();
        System.out.println("[VerifyServer] started on 127.0.0.1:" + PORT);
    }

    public void stop() {
        server.stop(0);
        System.out.println("[VerifyServer] stopped");
    }

    private void Handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ack = Answer(body);
            System.out.println("[VerifyServer] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body + " -> " + ack);
            byte[] data = ack.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        } finally {
            ex.close();
        }
    }

    /** state.code 1 with accountId/nickName derived from the sid; 11 for an empty sid; 10 for a bad sign. */
    private String Answer(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        JsonObject data = req.getAsJsonObject("data");
        String sid = (null == data || !data.has("sid") || data.get("sid").isJsonNull()) ? "" : data.get("sid").getAsString();
        String sign = (!req.has("sign") || req.get("sign").isJsonNull()) ? "" : req.get("sign").getAsString();
        if (sid.isEmpty()) return State(11, "sid is empty");
        if (!sign.equals(SignUtil.sign(Collections.singletonMap("sid", sid), appKey))) return State(10, "bad sign");

        String strSidMd5 = Md5Helper.md5(sid);
        JsonObject ack = new JsonObject();
        ack.add("state", StateObj(1, "ok"));
        JsonObject ackData = new JsonObject();
        ackData.addProperty("accountId", strSidMd5.substring(0, 16));
        ackData.addProperty("nickName", "player_" + strSidMd5.substring(0, 6));
        ack.add("data", ackData);
        return ack.toString();
    }

    private static String State(int code, String msg) {
        JsonObject ack = new JsonObject();
        ack.add("state", StateObj(code, msg));
        return ack.toString();
    }

    private static JsonObject StateObj(int code, String msg) {
        JsonObject state = new JsonObject();
        state.addProperty("code", code);
        state.addProperty("msg", msg);
        return state;
    }
}
