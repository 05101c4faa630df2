package com.taldelor.live.core;

import android.os.Handler;
import android.os.Looper;

import com.taldelor.live.core.model.AuthToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The live platform: the SDK's licence, the statistics server, and the HTTP requests to the
 * platform. Its address is the system property {@link #PLATFORM_PROPERTY}; with none set, every
 * request is refused.
 */
public class GLConfig {
    public static final String PLATFORM_PROPERTY = "taldelor.platform";
    /** The platform could not be reached. */
    public static final int MSG_UNREACHABLE = -102;
    /** No platform address is set, or its answer was not json. */
    public static final int MSG_REFUSED = -101;

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS).build();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onCallback(Object response, int msg);
    }

    /**
     * The SDK's licence check: the platform's token for this app, with its status (0: refused).
     * msg 0 when the platform answered; a negative msg with no token when it refused the request,
     * and {@link #MSG_REFUSED} when it could not be reached: the licence never passes unanswered.
     */
    public static void getAppToken(final Callback callback) {
        request("/app/token", null, null, new Callback() {
            @Override
            public void onCallback(Object response, int msg) {
                if (msg == 200) {
                    JSONObject json = (JSONObject) response;
                    callback.onCallback(new AuthToken(json.optString("accessToken"), json.optInt("userStatus")), 0);
                } else {
                    int refusal = msg < 0 ? msg : -msg;
                    callback.onCallback(null, refusal == MSG_UNREACHABLE ? MSG_REFUSED : refusal);
                }
            }
        });
    }

    /**
     * The address of the room's statistics socket server; a negative msg when there is none.
     */
    public static void getServerUrl(GLRoomSession session, final Callback callback) {
        String room = session == null ? "" : session.getRoomId();
        request("/stat/server?room=" + room, null, null, new Callback() {
            @Override
            public void onCallback(Object response, int msg) {
                String url = msg == 200 ? ((JSONObject) response).optString("url") : "";
                if (url.isEmpty()) {
                    callback.onCallback(null, -1);
                } else {
                    callback.onCallback(url, 0);
                }
            }
        });
    }

    /**
     * GETs the platform's path (or POSTs the body when there is one) and hands the callback, on
     * the main looper, the json answer with the HTTP status as msg; {@link #MSG_UNREACHABLE} when
     * the platform could not be reached.
     */
    public static void request(String path, String token, JSONObject body, final Callback callback) {
        String platform = System.getProperty(PLATFORM_PROPERTY);
        if (platform == null) {
            deliver(callback, null, MSG_REFUSED);
            return;
        }
        Request.Builder builder = new Request.Builder().url(platform + path);
        if (token != null) {
            builder.header("token", token);
        }
        if (body != null) {
            builder.post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        }
        httpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, MSG_UNREACHABLE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                try {
                    deliver(callback, text.isEmpty() ? new JSONObject() : new JSONObject(text), response.code());
                } catch (JSONException e) {
                    deliver(callback, null, MSG_REFUSED);
                }
            }
        });
    }

    private static void deliver(final Callback callback, final Object response, final int msg) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback(response, msg);
                }
            });
        }
    }
}
