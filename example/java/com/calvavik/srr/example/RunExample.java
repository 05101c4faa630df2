/*
 * Starts a platform server holding one viewer account and one live room, and points the SDK at it
 * through system properties. Each source url is registered with Robolectric's ShadowMediaPlayer,
 * and both are packed into the intent's sources array. The activity is then taken from setup
 * through teardown, and the server is stopped last. The properties are set before the activity is
 * built, because GLConfig reads the platform address on every request.
 */
package com.calvavik.srr.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.utils.NGBManager;
import com.taldelor.live.standin.StandInPlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Runs ExampleActivity for a few seconds under Robolectric, the Android host here, with the
 * stand-in platform server started for it and Robolectric's MediaPlayer playing the two sources.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RunExample {

    /**
     * Index 0 is listed as "SD" and index 1 as "HD".
     */
    private static final String[] SOURCES = {"http://media.example/sd.mp4", "http://media.example/hd.mp4"};

    @Test
    public void run() throws Exception {
        StandInPlatformServer server = new StandInPlatformServer();
        server.addAccount("viewer-token", "u9", "Viewer");
        server.addRoom("demo-room", 2);
        server.setLive("demo-room", true);
        server.start();
        // Without this property, GLConfig.request answers every call with MSG_REFUSED.
        System.setProperty(GLConfig.PLATFORM_PROPERTY, server.getHttpUrl());
        // The CDN resolver lives under /cdn on the same server.
        System.setProperty(NGBManager.RESOLVER_PROPERTY, server.getHttpUrl() + "/cdn");

        JSONArray sources = new JSONArray();
        for (int i = 0; i < SOURCES.length; i++) {
            // MediaInfo(90000, 500) gives a 90 000 ms duration and a 500 ms preparation delay, so
            // each source reports prepared half a second after prepareAsync.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCES[i]),
                    new ShadowMediaPlayer.MediaInfo(90000, 500));
            sources.put(new JSONObject().put("name", i == 0 ? "SD" : "HD").put("url", SOURCES[i]));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("room", "demo-room").putExtra("token", "viewer-token")
                .putExtra("sources", sources.toString());

        // setup() takes the activity through create, start and resume, so both players begin
        // before the loop.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // five seconds of the app's life, its main looper keeping pace with real time
        for (int i = 0; i < 50; i++) {
            // idleFor moves the paused main looper 100 ms ahead and runs what falls due; the sleep
            // lets real-time network threads advance by the same amount.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // destroy releases the room player and the module before the server goes away.
        activity.pause().stop().destroy();
        server.stop();
    }
}
