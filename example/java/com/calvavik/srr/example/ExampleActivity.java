/*
 * Splits the screen vertically between a live room, played by a GLRoomPlayer on a
 * GLPlayerSurfaceView, and the view that IjkPlayerService builds for the intent's sources.
 * onCreate sets up both halves, and the lifecycle callbacks pass resume, pause and destroy on to
 * the player module. On destroy the room player is released first. RoomListener and Control print
 * each event they receive. Control's quality choice also swaps the lower view through showVideo,
 * so the module's current view always takes the lower half.
 */
package com.calvavik.srr.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britezo.ijkplayer.module.IControlPLayer;
import com.britezo.ijkplayer.module.IjkPlayerService;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.player.GLPlayer;
import com.taldelor.live.player.GLPlayerSurfaceView;
import com.taldelor.live.player.GLRoomPlayer;
import com.taldelor.live.player.VideoQuality;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONArray;
import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

/**
 * An app screen with a live room on top and the video player module below, printing what their
 * listener and controller receive. The intent names the room ("room"), the viewer's token
 * ("token") and the video sources ("sources", a json array of {name, url}).
 */
public class ExampleActivity extends Activity {

    /**
     * Kept so that onDestroy can release the room player it started.
     */
    private GLRoomPlayer roomPlayer;
    private LinearLayout layout;
    /**
     * The module view now on screen; showVideo removes it before adding its replacement, so the
     * lower half never holds two at once.
     */
    private View videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        GLPlayerSurfaceView surfaceView = new GLPlayerSurfaceView(this);
        // Height 0 with weight 1, the same as the module view gets, so the two children split the
        // vertical space evenly.
        layout.addView(surfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The token carries status 1, because AuthToken treats status 0 as refused.
        GLRoomSession session = new GLRoomSession(getIntent().getStringExtra("room"),
                new AuthToken(getIntent().getStringExtra("token"), 1));
        roomPlayer = new GLRoomPlayer(session);
        roomPlayer.setSurfaceView(surfaceView);
        roomPlayer.setListener(new RoomListener());
        // Starts only once the surface and the listener are attached.
        roomPlayer.play(VideoQuality.High);

        // the host's part: the APICloud engine hands the module the app's context
        UZResourcesIDFinder.init(this);
        try {
            // Malformed sources text throws JSONException, which is rethrown below, so onCreate
            // fails instead of showing an empty lower half.
            JSONArray sources = new JSONArray(getIntent().getStringExtra("sources"));
            // The module builds the view with Control as its controller; showVideo places it below
            // the room.
            showVideo(IjkPlayerService.obtain().initVideoView(this, "Example", sources, 0, new Control()));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad sources", e);
        }
    }

    private void showVideo(View view) {
        // On the first call no earlier module view has been added.
        layout.removeView(videoView);
        videoView = view;
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards to the module, just as onPause and onDestroy do below.
        IjkPlayerService.obtain().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IjkPlayerService.obtain().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The room player is released before the module is told of the destroy.
        roomPlayer.release();
        IjkPlayerService.obtain().onDestroy();
    }

    /**
     * Every event line from both listeners goes through here to standard output.
     */
    private static void print(String what) {
        System.out.println(what);
    }

    /**
     * Only logs; none of these callbacks changes the room player.
     */
    private class RoomListener implements GLRoomPlayer.Listener {
        public void onPlayerConnected(GLPlayer player) { print("room player: connected to " + player.getUrl()); }
        public void onPlayerDisconnected(GLPlayer player) { print("room player: disconnected"); }
        public void onPlayerReconnecting(GLPlayer player) { print("room player: reconnecting"); }
        public void onPlayerError(GLPlayer player, int errorCode) { print("room player: error " + errorCode); }
        /**
         * getBps is printed with the unit kbit/s.
         */
        public void onPlayerStatusUpdate(GLPlayer player) { print("room player: status, " + player.getBps() + " kbit/s"); }
        public void onLiveStateChanged(GLRoomPlayer player, GLRoomPlayer.LiveState state) { print("room player: live state " + state); }
        public void onPConnectEventInviteCallback(GLPlayer player, String userId, String userNickName) {
            print("room player: invited by " + userNickName);
        }
        public void onPConnectSentAcceptEventCallback(int code) { print("room player: accept sent, " + code); }
        public void onPConnectEventEndCallback() { print("room player: co-hosting ended"); }
    }

    /**
     * Only onSelectQingxidu acts on the player; the other callbacks log or, like setTextStyle,
     * leave things as the module set them.
     */
    private class Control implements IControlPLayer {
        public void showActionBar() { print("control: show action bar"); }
        public void hideActionBar() { print("control: hide action bar"); }
        public void onShowThumbnail(GifImageView view) { print("control: thumbnail view"); }
        public void onShowLogo(RelativeLayout logoLayout, ImageView tmpHead) { print("control: logo view"); }
        public void setTextStyle(TextView titleView) { }
        public void onSelectQingxidu(int index) {
            print("control: quality " + index);
            // The module caches the current time before it builds the view for the chosen index;
            // that view then replaces the old one through showVideo.
            IjkPlayerService.obtain().setCurrentTimeCache();
            showVideo(IjkPlayerService.obtain().selectVrView(index, this));
        }
        public void landscapeLeft() { print("control: landscape left"); }
        public void landscapeRight() { print("control: landscape right"); }
        /**
         * The module's duration is printed in milliseconds.
         */
        public void onPrepared() { print("control: prepared, " + IjkPlayerService.obtain().getDuration() + " ms"); }
        public void onSingleTapUp() { print("control: tap"); }
        public void clickPlayBtn() { print("control: play"); }
        public void clickPauseBtn() { print("control: pause"); }
        public void clickFullBtn(boolean fullScreeen) { print("control: full screen " + fullScreeen); }
        public void clickBackBtn(boolean backToNormal) { print("control: back"); }
        public void playerCompletion() { print("control: completion"); }
        public void playerErrorEnd() { print("control: error"); }
        public void bufferingStart() { print("control: buffering"); }
        public void bufferingEnd() { print("control: buffered"); }
    }
}
