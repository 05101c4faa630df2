/*
 * Turns received JSON into packet objects. decode builds a fresh instance of the chosen JSONObject
 * subclass and copies every top-level key across, while decodeNotifyPacket picks that subclass
 * from a cmd-to-class table. The table is static and concurrent, so a mapping added at runtime
 * applies to every notify decoded after it.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PacketFactory {
    /**
     * Keyed by cmd; a second mapping for the same cmd replaces the first.
     */
    private static final Map<Integer, Class<? extends BaseSocketNotify>> notifyClasses =
            new ConcurrentHashMap<Integer, Class<? extends BaseSocketNotify>>();

    static {
        // Registered when the class loads, so cmd 1002 decodes as ForceLogoutNotify without any
        // call from outside.
        addNotifyPacketMapping(ForceLogoutNotify.CMD, ForceLogoutNotify.class);
    }

    public static void addNotifyPacketMapping(int cmd, Class<? extends BaseSocketNotify> type) {
        notifyClasses.put(cmd, type);
    }

    /**
     * The notify of the class mapped to its "cmd"; a plain BaseSocketNotify when none is.
     */
    public static BaseSocketNotify decodeNotifyPacket(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric "cmd"; that maps to nothing unless something
        // registers cmd 0.
        Class<? extends BaseSocketNotify> type = notifyClasses.get(json.optInt("cmd"));
        if (type == null) {
            type = BaseSocketNotify.class;
        }
        return decode(json, type);
    }

    static <T extends JSONObject> T decode(JSONObject json, Class<T> type) {
        try {
            // newInstance needs an accessible no-argument constructor; its failures are rethrown
            // as IllegalStateException.
            T packet = type.newInstance();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                packet.put(key, json.get(key));
            }
            return packet;
        } catch (InstantiationException | IllegalAccessException | JSONException e) {
            throw new IllegalStateException("cannot decode " + type.getName(), e);
        }
    }
}
