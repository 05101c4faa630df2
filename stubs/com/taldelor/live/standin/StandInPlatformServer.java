/*
 * Stand-in for the live platform's server, which this project does not rebuild: one small server
 * that the tests and the example start in-process on loopback. It speaks socket.io (through
 * netty-socketio) and HTTP (through the JDK's server), and answers from what the requests carry:
 *
 * - socket.io event "msg", base64 json packets with "cmd" and "index": 1000 keep-alive (counted),
 *   1001 login (the account of the token, or code 401), 2001 a message to the user "recvId",
 *   who gets it as a 2002 notify with the sender's id, name and extra, 3001 the live state of the
 *   room named in the socket's url ("liveStat" Y or N); a test can end the clients' sessions;
 * - GET /cdn, the CDN resolver: the host in header WS_URL, when it is one of this server's stream
 *   hosts, is served by this server's own address; for any other host the answer is empty;
 * - GET /app/token, the SDK's licence: always refused (userStatus 0);
 * - GET /stat/server?room=R: the statistics socket server for the room; POST /stat/player keeps
 *   the statistics it is sent;
 * - GET /room/R/urls?line=N: the room's play urls per quality on CDN line N (modulo its lines),
 *   whose hosts lineN.sPORT.cdn.test resolve to this server; GET /room/R/context: its recording
 *   status; both for the token of an account in header "token", else code 401;
 * - GET /lineN.sPORT.cdn.test/live/R/QUALITY.flv: the stream, bytes while the room is live, until it
 *   stops being live; a test can stall the streams, take a line down and switch a room live.
 */
package com.taldelor.live.standin;

import android.util.Base64;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.PingListener;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPlatformServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String HOST = "127.0.0.1";
    private static final String ACCOUNT = "account";

    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final AtomicInteger keepAlives = new AtomicInteger();
    private final AtomicInteger resolves = new AtomicInteger();
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    private final List<JSONObject> statistics = new CopyOnWriteArrayList<JSONObject>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService upgrades = Executors.newSingleThreadScheduledExecutor();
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
                    // an empty answer: the resolver knows no address for a host it does not serve
                    int port = httpServer.getAddress().getPort();
                    boolean served = host.matches("line\\d+\\.s" + port + "\\.cdn\\.test/?");
                    reply(exchange, 200, served ? HOST + ":" + port : "");
                }
            }
        });
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    onHttp(exchange, exchange.getRequestURI().getPath().split("/"));
                } catch (JSONException e) {
                    reply(exchange, 500, e.getMessage());
                } catch (InterruptedException e) {
                    exchange.close();
                }
            }
        });
        httpServer.setExecutor(executor);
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
        socketServer.addPingListener(new PingListener() {
            @Override
            public void onPing(SocketIOClient client) {
                answerPollsWhileUpgrading(((NamespaceClient) client).getBaseClient(), 200);
            }
        });
        socketServer.start();
    }

    /**
     * netty-socketio answers a single poll of a client that probes websocket; a client that polls
     * again before it takes the probe's answer waits on that poll, and so does its upgrade, until a
     * ping timeout. As engine.io servers do, every poll is answered until the client has upgraded,
     * at most for netty-socketio's upgrade timeout of 10 s (200 times 50 ms).
     */
    private void answerPollsWhileUpgrading(final ClientHead client, final int times) {
        if (times > 0 && client.isConnected() && client.getCurrentTransport() == Transport.POLLING) {
            client.send(new Packet(PacketType.NOOP), Transport.POLLING);
            upgrades.schedule(new Runnable() {
                @Override
                public void run() {
                    answerPollsWhileUpgrading(client, times - 1);
                }
            }, 50, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        socketServer.stop();
        httpServer.stop(0);
        executor.shutdownNow();
        upgrades.shutdownNow();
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

    /**
     * Ends the socket.io session of every connected client, as a server that drops its users does.
     */
    public void disconnectClients() {
        for (SocketIOClient client : socketServer.getAllClients()) {
            client.disconnect();
        }
    }

    /**
     * A room with its number of CDN lines, not live until {@link #setLive}.
     */
    public void addRoom(String roomId, int lines) {
        rooms.put(roomId, new Room(lines));
    }

    /**
     * Switches the room live or not; streams of a room that stops being live end.
     */
    public void setLive(String roomId, boolean live) {
        rooms.get(roomId).live = live;
    }

    /**
     * The streams now open stop getting bytes, though they stay open; new ones get them.
     */
    public void stallStreams(String roomId) {
        rooms.get(roomId).stalls.incrementAndGet();
    }

    /**
     * A line that is down refuses its streams.
     */
    public void setLineDown(String roomId, int line, boolean down) {
        Set<Integer> downLines = rooms.get(roomId).downLines;
        if (down) {
            downLines.add(line);
        } else {
            downLines.remove(line);
        }
    }

    public List<JSONObject> getStatistics() {
        return statistics;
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
            case 3001:
                Room room = rooms.get(String.valueOf(client.getHandshakeData().getSingleUrlParam("room")));
                if (room == null) {
                    return ack.put("code", 404).put("message", "no such room");
                }
                return ack.put("code", 200).put("liveStat", room.live ? "Y" : "N");
            default:
                return ack.put("code", 400).put("message", "unknown cmd");
        }
    }

    private void onHttp(HttpExchange exchange, String[] path) throws IOException, JSONException, InterruptedException {
        String query = exchange.getRequestURI().getQuery();
        if (path.length == 3 && path[1].equals("app") && path[2].equals("token")) {
            reply(exchange, 200, new JSONObject().put("accessToken", "").put("userStatus", 0).toString());
        } else if (path.length == 3 && path[1].equals("stat") && path[2].equals("server")) {
            reply(exchange, 200, new JSONObject().put("url", getSocketUrl() + "?" + query).toString());
        } else if (path.length == 3 && path[1].equals("stat") && path[2].equals("player")) {
            statistics.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            reply(exchange, 200, "{}");
        } else if (path.length == 4 && path[1].equals("room") && rooms.containsKey(path[2])) {
            Room room = rooms.get(path[2]);
            String token = exchange.getRequestHeaders().getFirst("token");
            if (token == null || !accounts.containsKey(token)) {
                reply(exchange, 401, new JSONObject().put("message", "unknown token").toString());
            } else if (path[3].equals("context")) {
                reply(exchange, 200, new JSONObject().put("recordingStatus", room.live ? 1 : 0).toString());
            } else if (path[3].equals("urls") && room.lines > 0) {
                int line = Integer.parseInt(query.substring(query.indexOf("line=") + 5)) % room.lines;
                JSONObject urls = new JSONObject().put("cdnCount", room.lines).put("line", line);
                for (String quality : new String[]{"original", "high", "medium", "low"}) {
                    urls.put(quality, "http://line" + line + ".s" + httpServer.getAddress().getPort()
                            + ".cdn.test/live/" + path[2] + "/" + quality + ".flv");
                }
                reply(exchange, 200, urls.toString());
            } else {
                reply(exchange, 404, "{}");
            }
        } else if (path.length == 5 && path[1].startsWith("line") && path[2].equals("live") && rooms.containsKey(path[3])) {
            stream(exchange, rooms.get(path[3]), Integer.parseInt(path[1].substring(4, path[1].indexOf('.'))));
        } else {
            reply(exchange, 404, "{}");
        }
    }

    /**
     * A byte stream: a kilobyte every 50 ms while the room is live, nothing once stalled.
     */
    private void stream(HttpExchange exchange, Room room, int line) throws IOException, InterruptedException {
        if (room.downLines.contains(line)) {
            reply(exchange, 503, "line down");
            return;
        }
        if (!room.live) {
            reply(exchange, 404, "not live");
            return;
        }
        int stalls = room.stalls.get();
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[1024];
            while (room.live) {
                if (stalls == room.stalls.get()) {
                    out.write(chunk);
                    out.flush();
                }
                Thread.sleep(50);
            }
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

    private static final class Room {
        final int lines;
        final Set<Integer> downLines = ConcurrentHashMap.newKeySet();
        final AtomicInteger stalls = new AtomicInteger();
        volatile boolean live;

        Room(int lines) {
            this.lines = lines;
        }
    }
}
