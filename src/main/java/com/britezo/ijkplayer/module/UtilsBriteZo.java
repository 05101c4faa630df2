/*
 * Two static helpers: one tells a live url from its scheme or playlist extension, and one copies a
 * json object's entries into a header map.
 */
package com.britezo.ijkplayer.module;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 工具类
 */
public class UtilsBriteZo {

    /**
     * 是否为直播地址：rtmp、rtsp 流或 m3u8 播放列表
     */
    public static boolean checkIsLive(String url) {
        String lower = url.toLowerCase();
        return lower.startsWith("rtmp://") || lower.startsWith("rtsp://")
                || lower.split("\\?")[0].endsWith(".m3u8");
    }

    /**
     * 请求头：JSON 对象的每个键值对
     */
    public static Map<String, String> getMapFromJSON(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives the text form of non-string values; a null json yields an empty
                // map.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }
}
