/*
 * Stand-in for the live platform's server, which this project does not rebuild: one small server
 * that the tests and the example start in-process on loopback. It speaks socket.io (through
 * netty-socketio) and HTTP (through the JDK's server), and answers from what the requests carry:
 *
 * - socket.io event "msg", base64 json packets with "cmd" and "index": 1000 keep-alive (counted),
 *   1001 login (the account of the token, or code 401), 2001 a message to the user "recvId",
 *   who gets it as a 2002 notify with the sender's id, name and extra;
 * - GET /cdn, the CDN resolver: the host in header WS_URL is served by this server's own address.
 */
package com.taldelor.live.standin;

import android.util.Base64;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPlatformServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String HOST = "127.0.0.1";
    private static final String ACCOUNT = "account";

    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final AtomicInteger keepAlives = new AtomicInteger();
    private final AtomicInteger resolves = new AtomicInteger();
    private SocketIOServer socketServer;
    private HttpServer httpServer;
    private int socketPort;

    public void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        httpServer.createContext("/cdn", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("WS_URL");
                if (host == null) {
                    reply(exchange, 400, "no WS_URL");
                } else {
                    resolves.incrementAndGet();
                    reply(exchange, 200, HOST + ":" + httpServer.getAddress().getPort());
                }
            }
        });
        httpServer.start();

        try (ServerSocket probe = new ServerSocket(0)) {
            socketPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(socketPort);
        socketServer = new SocketIOServer(config);
        socketServer.addEventListener("msg", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String data, AckRequest ack) throws Exception {
                JSONObject answer = onPacket(client, decode(data));
                if (answer != null && ack.isAckRequested()) {
                    ack.sendAckData(encode(answer));
                }
            }
        });
        socketServer.start();
    }

    public void stop() {
        socketServer.stop();
        httpServer.stop(0);
    }

    public String getSocketUrl() {
        return "http://" + HOST + ":" + socketPort;
    }

    public String getHttpUrl() {
        return "http://" + HOST + ":" + httpServer.getAddress().getPort();
    }

    /**
     * A user whom the token logs in.
     */
    public void addAccount(String token, String id, String name) {
        accounts.put(token, new String[]{id, name});
    }

    /**
     * Sends the notify to every connected client.
     */
    public void pushNotify(JSONObject notify) {
        socketServer.getBroadcastOperations().sendEvent("msg", encode(notify));
    }

    public int getKeepAliveCount() {
        return keepAlives.get();
    }

    public int getResolveCount() {
        return resolves.get();
    }

    private JSONObject onPacket(SocketIOClient client, JSONObject packet) throws JSONException {
        JSONObject ack = new JSONObject().put("cmd", packet.optInt("cmd")).put("index", packet.optInt("index"));
        String[] sender = client.get(ACCOUNT);
        switch (packet.optInt("cmd")) {
            case 1000:
                keepAlives.incrementAndGet();
                return null;
            case 1001:
                String[] account = accounts.get(packet.optString("token"));
                if (account == null) {
                    return ack.put("code", 401).put("message", "unknown token");
                }
                client.set(ACCOUNT, account);
                return ack.put("code", 200).put(ACCOUNT, account[0]);
            case 2001:
                if (sender == null) {
                    return ack.put("code", 401).put("message", "not logged in");
                }
                SocketIOClient recipient = findClient(packet.optString("recvId"));
                if (recipient == null) {
                    return ack.put("code", 404).put("message", "no such user online");
                }
                recipient.sendEvent("msg", encode(new JSONObject().put("cmd", 2002)
                        .put("sendId", sender[0]).put("sendName", sender[1])
                        .put("extra", packet.optString("extra")).put("text", packet.optString("text"))
                        .put("type", packet.optInt("type"))));
                return ack.put("code", 200);
            default:
                return ack.put("code", 400).put("message", "unknown cmd");
        }
    }

    private SocketIOClient findClient(String accountId) {
        for (SocketIOClient client : socketServer.getAllClients()) {
            String[] account = client.get(ACCOUNT);
            if (account != null && account[0].equals(accountId)) {
                return client;
            }
        }
        return null;
    }

    private static JSONObject decode(String packet) throws JSONException {
        return new JSONObject(new String(Base64.decode(packet, Base64.DEFAULT), UTF_8));
    }

    private static String encode(JSONObject packet) {
        return Base64.encodeToString(packet.toString().getBytes(UTF_8), Base64.NO_WRAP);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
