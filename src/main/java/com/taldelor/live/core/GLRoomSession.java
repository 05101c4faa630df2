package com.taldelor.live.core;

import android.text.TextUtils;

import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.model.VideoUrl;

import org.json.JSONObject;

/**
 * A viewer's session in one live room: the room, the viewer's token, and the CDN line its play
 * urls come from.
 */
public class GLRoomSession {
    private final String roomId;
    private final AuthToken authToken;
    private int line;

    public interface Callback {
        /**
         * @param code  200 on success; else the platform's HTTP status, or a negative
         *              {@link GLConfig} msg
         * @param param the answer, null on failure
         */
        void onFinish(int code, Object param);
    }

    public GLRoomSession(String roomId, AuthToken authToken) {
        this.roomId = roomId;
        this.authToken = authToken;
    }

    public String getRoomId() {
        return roomId;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(roomId) && authToken != null
                && !TextUtils.isEmpty(authToken.getAccessToken());
    }

    /**
     * The room's play urls per quality on the current CDN line, or on the next one.
     */
    public void getVideoUrl(boolean next, final Callback callback) {
        GLConfig.request("/room/" + roomId + "/urls?line=" + (next ? line + 1 : line), token(), null,
                new GLConfig.Callback() {
                    @Override
                    public void onCallback(Object response, int msg) {
                        if (msg != 200) {
                            callback.onFinish(msg, null);
                            return;
                        }
                        JSONObject json = (JSONObject) response;
                        line = json.optInt("line");
                        callback.onFinish(200, new VideoQualityUrl(json.optInt("cdnCount"),
                                videoUrl(json, "original"), videoUrl(json, "high"),
                                videoUrl(json, "medium"), videoUrl(json, "low")));
                    }
                });
    }

    /**
     * The room's state on the platform, over HTTP.
     */
    public void getLiveContext(final Callback callback) {
        GLConfig.request("/room/" + roomId + "/context", token(), null, new GLConfig.Callback() {
            @Override
            public void onCallback(Object response, int msg) {
                callback.onFinish(msg, msg == 200
                        ? new LiveContext(((JSONObject) response).optInt("recordingStatus")) : null);
            }
        });
    }

    private String token() {
        return authToken == null ? null : authToken.getAccessToken();
    }

    private static VideoUrl videoUrl(JSONObject json, String quality) {
        String url = json.optString(quality);
        return TextUtils.isEmpty(url) ? null : new VideoUrl(url);
    }
}
