/*
 * Robolectric tests that drive IjkPlayerService the way a caller does. Each test builds the player
 * view through initVideoView or playUrl, puts it in an activity's container, and advances the
 * paused main looper by hand to fire the service's delayed work. A shadow MediaPlayer serves five
 * fake urls with set durations and preparation delays; a create listener records each player so
 * the latest can be inspected; a recording Control stands in for the caller's IControlPLayer.
 * Views are found by resource name through UZResourcesIDFinder.
 */
package com.britezo.ijkplayer.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britezo.videoplayer.widget.BDCloudVideoView;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Installs SpeedMediaPlayer in place of the standard MediaPlayer shadow, so setSpeed can be
 * checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IjkPlayerServiceTest.SpeedMediaPlayer.class)
public class IjkPlayerServiceTest {

    private static final String SD = "http://media.test/sd.mp4";
    private static final String HD = "http://media.test/hd.mp4";
    /**
     * SLOW prepares only after 5000 ms (see setUp), which keeps the loading state up.
     */
    private static final String SLOW = "http://media.test/slow.mp4";
    /**
     * LONG lasts 3725000 ms, that is 1 h 2 min 5 s, to reach the hours format.
     */
    private static final String LONG = "http://media.test/long.mp4";
    /**
     * An rtmp url that the tests expect the service to treat as a live stream.
     */
    private static final String LIVE = "rtmp://media.test/live/room";
    /**
     * The length in ms, 2 minutes, of every source except LONG.
     */
    private static final int DURATION = 120000;

    /** Robolectric's MediaPlayer, keeping the playback speed it is given. */
    @Implements(MediaPlayer.class)
    public static class SpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Stays 1 until setPlaybackParams is called, then holds only the last speed given.
         */
        float speed = 1f;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    /**
     * Filled by the create listener in creation order, so player() takes the last entry as the one
     * in use.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private final Control control = new Control();
    private Activity activity;
    private FrameLayout container;
    private AudioManager audio;
    private IjkPlayerService service;

    /** The caller's controller: records each call, and switches quality as a caller does. */
    private class Control implements IControlPLayer {
        /**
         * Each callback appends a fixed name, so tests check order by position and how often by
         * count().
         */
        final List<String> events = new ArrayList<String>();

        public void showActionBar() { events.add("showActionBar"); }
        public void hideActionBar() { events.add("hideActionBar"); }
        public void onShowThumbnail(GifImageView view) { events.add("thumbnail"); }
        public void onShowLogo(RelativeLayout logoLayout, ImageView tmpHead) { events.add("logo"); }
        public void setTextStyle(TextView titleView) { }
        public void landscapeLeft() { events.add("landscapeLeft"); }
        public void landscapeRight() { events.add("landscapeRight"); }
        public void onPrepared() { events.add("prepared"); }
        public void onSingleTapUp() { events.add("tap"); }
        public void clickPlayBtn() { events.add("play"); }
        public void clickPauseBtn() { events.add("pause"); }
        public void clickFullBtn(boolean full) { events.add("full:" + full); }
        public void clickBackBtn(boolean backToNormal) { events.add("back:" + backToNormal); }
        public void playerCompletion() { events.add("completion"); }
        public void playerErrorEnd() { events.add("error"); }
        public void bufferingStart() { events.add("bufferingStart"); }
        public void bufferingEnd() { events.add("bufferingEnd"); }

        /**
         * Mirrors a caller's quality switch: it caches the current time, then shows the view that
         * selectVrView returns in place of the old one.
         */
        public void onSelectQingxidu(int index) {
            events.add("select:" + index);
            service.setCurrentTimeCache();
            show(service.selectVrView(index, this));
        }

        int count(String event) {
            return Collections.frequency(events, event);
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // the engine's part: it hands the app context to its resource finder
        UZResourcesIDFinder.init(activity);
        // Each url the service is meant to open is registered with its duration and preparation
        // delay; an unregistered url is unknown to the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SD), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HD), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW), new ShadowMediaPlayer.MediaInfo(DURATION, 5000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LONG), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Records each MediaPlayer as it is made, including those made when the service switches
        // sources.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // Gives the shadow sensor manager an accelerometer, which turn() looks up to send its
        // readings.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        service = IjkPlayerService.obtain();
    }

    @After
    public void tearDown() {
        // A test that destroyed the service gets a different instance from obtain(), so only a
        // service that is still current is destroyed here.
        if (service == IjkPlayerService.obtain()) {
            service.onDestroy();
        }
    }

    /**
     * Sources are name/url objects named SD, HD, FHD in order; more than three urls would run past
     * the names array.
     */
    private static JSONArray sources(String... urls) throws Exception {
        String[] names = {"SD", "HD", "FHD"};
        JSONArray array = new JSONArray();
        for (int i = 0; i < urls.length; i++) {
            array.put(new JSONObject().put("name", names[i]).put("url", urls[i]));
        }
        return array;
    }

    /**
     * Replaces whatever the container holds and runs due main-looper tasks, so zero-delay
     * preparation callbacks land before the asserts.
     */
    private View show(View view) {
        container.removeAllViews();
        container.addView(view);
        idle(0);
        return view;
    }

    /**
     * index picks which of the urls plays first.
     */
    private View init(int index, String... urls) throws Exception {
        return show(service.initVideoView(activity, "Title", sources(urls), index, control));
    }

    /**
     * Advances the paused main looper by the given time and runs each task that comes due, so
     * delayed posts such as the 300 ms start fire on demand.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The no-UI test expects null here for views its layout lacks.
     */
    private static View find(View root, String name) {
        return root.findViewById(UZResourcesIDFinder.getResIdID(name));
    }

    private static String text(View root, String name) {
        return ((TextView) find(root, name)).getText().toString();
    }

    private static boolean visible(View root, String name) {
        return find(root, name).getVisibility() == View.VISIBLE;
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private SpeedMediaPlayer shadow() {
        return (SpeedMediaPlayer) Shadow.extract(player());
    }

    /**
     * Takes x,y pairs: the first becomes DOWN, the last UP, any in between MOVE, each 20 ms later
     * than the one before. Example: three pairs give DOWN at 0, MOVE at 20 and UP at 40; a single
     * pair gives only DOWN.
     */
    private static void touch(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Down and up at the same point with no movement, which the service is expected to read as a
     * tap.
     */
    private static void tap(View view) {
        touch(view, 100, 100, 100, 100);
    }

    /**
     * Sends one accelerometer reading with z 0, then lets posted work run; (0, 9.8) is gravity
     * along y as when held upright, and (±9.8, 0) is gravity along x, a landscape hold.
     */
    private void turn(float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 0}).build());
        idle(0);
    }

    @Test
    public void initVideoViewPlaysTheChosenSourceOnce300msPastPrepared() throws Exception {
        // With index 1 HD is opened, and since its preparation delay is 0 it is prepared during
        // show's idle(0).
        View view = init(1, SD, HD);

        assertEquals(DataSource.toDataSource(HD), shadow().getDataSource());
        assertEquals("Title", text(view, "app_video_title"));
        assertEquals("HD", text(view, "app_video_qingxidu"));
        // Prepared is already reported, yet play is not called until the delayed start.
        assertTrue(control.events.contains("prepared"));
        assertFalse(visible(view, "app_video_loading"));
        assertEquals(0, control.count("play"));

        // At 300 ms the delayed start runs: play is reported once, playback starts and
        // app_video_ll_bg hides.
        idle(300);
        assertEquals(1, control.count("play"));
        assertTrue(player().isPlaying());
        assertFalse(visible(view, "app_video_ll_bg"));
    }

    @Test
    public void noUiLayoutHoldsOnlyTheVideo() throws Exception {
        // With the default buttons off, the layout holds just the video, so the loading view is
        // absent.
        service.setDefaultBtn(false);
        View view = init(0, SD);

        assertTrue(find(view, "surfaceView") instanceof BDCloudVideoView);
        assertNull(find(view, "app_video_loading"));
        // A tap still reaches the control, and playback still starts after 300 ms.
        tap(view);
        idle(300);
        assertTrue(player().isPlaying());
        assertEquals(1, control.count("tap"));
    }

    @Test
    public void autoPlayOffHoldsTheFirstFramePaused() throws Exception {
        service.setAutoPlay(false);
        View view = init(0, SD);
        // A full second, well past the 300 ms start, still leaves the player paused on its first
        // frame, with no play reported.
        idle(1000);

        assertFalse(player().isPlaying());
        assertTrue(visible(view, "app_video_ll_bg"));
        assertEquals(0, control.count("play"));
    }

    @Test
    public void playbackCallsReachThePlayerAndOnDestroyLetsTheWakeLockGo() throws Exception {
        View view = init(0, SD);
        idle(300);
        // The wake lock is expected to be held once playback starts.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The play button toggles: the first click pauses and reports pause, the second click
        // resumes.
        find(view, "app_video_play").performClick();
        assertFalse(player().isPlaying());
        assertEquals(1, control.count("pause"));
        find(view, "app_video_play").performClick();
        assertTrue(player().isPlaying());

        service.pause();
        // Seeking while paused; idle(0) lets the shadow finish the seek before the position is
        // read.
        service.seekTo(30000);
        idle(0);
        assertEquals(30000, service.getCurrentPosition());
        assertEquals(DURATION, service.getDuration());
        service.start();
        service.setSpeed(1.5f);
        assertEquals(1.5f, shadow().speed, 0f);
        service.setStreamVolume(50);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is a percent of the stream maximum, integer-divided: with a max of 15, 50
        // gives 7.
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        service.onPause();
        assertFalse(player().isPlaying());
        service.onResume();
        assertTrue(player().isPlaying());

        MediaPlayer player = player();
        // Destroying releases the lock, ends the player and drops the shared instance, so obtain()
        // then makes a new one.
        service.onDestroy();
        assertFalse(lock.isHeld());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNotSame(service, IjkPlayerService.obtain());
    }

    @Test
    public void seekSpeedAndVolumeAreClamped() throws Exception {
        init(0, SD);
        idle(300);
        service.pause();

        // Both an overlong and a negative target end at 0; the 60000 seek before each makes it
        // plain that the out-of-range seek moved the position.
        service.seekTo(60000);
        service.seekTo(DURATION + 1);
        idle(0);
        assertEquals(0, service.getCurrentPosition());
        service.seekTo(60000);
        service.seekTo(-5);
        idle(0);
        assertEquals(0, service.getCurrentPosition());

        service.start();
        service.setSpeed(5f);
        // The speed is held to 0.1..1.9: 5 gives 1.9 and 0 gives 0.1.
        assertEquals(1.9f, shadow().speed, 0f);
        service.setSpeed(0f);
        assertEquals(0.1f, shadow().speed, 0f);

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume percent is held to 0..100 before scaling: 150 gives the max and -3 gives 0.
        service.setStreamVolume(150);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.setStreamVolume(-3);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void tapShowsTheBarsWhichFollowPlaybackAndHideAfterFiveSeconds() throws Exception {
        View view = init(0, SD, HD);
        idle(300);

        // A tap shows both bars and is reported to the control.
        tap(view);
        assertTrue(visible(view, "app_video_top_box"));
        assertTrue(visible(view, "ll_bottom_bar"));
        assertEquals(1, control.count("tap"));
        // showActionBar is the second-to-last event, just before tap, so the action bar is shown
        // before the control hears of the tap.
        assertEquals("showActionBar", control.events.get(control.events.size() - 2));

        BDCloudVideoView video = (BDCloudVideoView) find(view, "surfaceView");
        // Buffering at 50 percent is expected to set the secondary progress to half the duration,
        // 60000.
        video.onBufferingUpdate(player(), 50);
        // Two seconds of playback make the current time read 00:02, and the 120000 ms length reads
        // 02:00.
        idle(2000);
        SeekBar seekBar = (SeekBar) find(view, "app_video_seekBar");
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(DURATION / 2, seekBar.getSecondaryProgress());
        assertEquals("00:02", text(view, "app_video_currentTime_left"));
        assertEquals("02:00", text(view, "app_video_endTime_left"));

        // Drives a user drag through the bar's own listener; stopping at 45000 seeks there.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(45000);
        drag.onStopTrackingTouch(seekBar);
        idle(0);
        assertEquals(45000, service.getCurrentPosition());

        // 5000 ms after the tap in all, the 2000 above plus these 3000, both bars are gone.
        idle(3000);
        assertFalse(visible(view, "app_video_top_box"));
        assertFalse(visible(view, "ll_bottom_bar"));

        // The bars are shown again so the full-screen and back buttons can be clicked.
        tap(view);
        find(view, "app_video_full").performClick();
        assertTrue(service.isScreenFull());
        // In full screen the back button is expected to report back with true.
        find(view, "app_video_finish").performClick();
        assertTrue(control.events.contains("full:true"));
        assertTrue(control.events.contains("back:true"));
    }

    @Test
    public void timesShowHoursFromAnHourOn() throws Exception {
        View view = init(0, LONG);
        idle(300);

        tap(view);
        idle(0);
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s, so the end time takes HH:MM:SS, while
        // the current time below an hour keeps MM:SS.
        assertEquals("01:02:05", text(view, "app_video_endTime_left"));
        assertEquals("00:00", text(view, "app_video_currentTime_left"));
    }

    @Test
    public void barsStayHiddenWhileLoading() throws Exception {
        // SLOW needs 5000 ms to prepare and this test never idles, so the loading view stays up
        // and a tap shows no bars.
        View view = init(0, SLOW);

        tap(view);
        assertTrue(visible(view, "app_video_loading"));
        assertFalse(visible(view, "app_video_top_box"));
        assertFalse(visible(view, "ll_bottom_bar"));
    }

    @Test
    public void qualityButtonOnlyInFullScreenWithMoreThanOneSource() throws Exception {
        View view = init(0, SD, HD);
        idle(300);
        tap(view);
        // Outside full screen the quality button stays hidden even with two sources.
        assertFalse(visible(view, "app_video_qingxidu"));

        // Setting the same full-screen state twice must still leave the button shown, with
        // hideActionBar as the control's last call.
        service.syncScreenFullState(true);
        service.syncScreenFullState(true);
        assertTrue(visible(view, "app_video_qingxidu"));
        assertEquals("hideActionBar", control.events.get(control.events.size() - 1));

        // With one source there is nothing to switch to, so the button must stay hidden.
        view = show(service.playUrl("One", sources(SD), 0, control));
        idle(300);
        tap(view);
        assertFalse(visible(view, "app_video_qingxidu"));
    }

    @Test
    public void liveStreamsHideTheSeekBarAndNeverSeek() throws Exception {
        // LIVE is chosen as index 1, and setProcess asks for a 5000 ms start; the live source is
        // expected to drop that, so getProcess reads 0.
        View view = init(1, SD, LIVE);
        service.setProcess(5000);
        idle(300);
        assertEquals(0, service.getProcess());

        tap(view);
        // The seek row goes INVISIBLE and keeps its space, while app_video_lift is GONE.
        assertEquals(View.INVISIBLE, find(view, "app_video_ll_seek").getVisibility());
        assertEquals(View.GONE, find(view, "app_video_lift").getVisibility());

        service.syncScreenFullState(true);
        int w = view.getWidth();
        // In full screen, a horizontal swipe across half the width, which seeks a file, must
        // neither show the seek overlay nor move a live stream.
        touch(view, w * 0.25f, 200, w * 0.75f, 200, w * 0.75f, 200);
        idle(0);
        assertFalse(visible(view, "app_video_fastForward_box"));
        // Below 5000, so the dropped start position was not applied later either.
        assertTrue(service.getCurrentPosition() < 5000);
    }

    @Test
    public void qualityMenuSwitchesSourceAndResumesAtTheCachedTime() throws Exception {
        View view = init(0, SD, HD);
        idle(300);
        // The time that the quality switch is expected to resume at.
        service.seekTo(40000);
        idle(0);
        // The quality button shows only in full screen.
        service.syncScreenFullState(true);

        find(view, "app_video_qingxidu").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup is expected to give each entry its source index as view id, so id 1 is HD.
        TextView hd = (TextView) popup.getContentView().findViewById(1);
        assertEquals("HD", hd.getText().toString());
        // The click goes through Control.onSelectQingxidu, which caches the time and swaps in the
        // new view.
        hd.performClick();

        assertTrue(control.events.contains("select:1"));
        assertEquals(DataSource.toDataSource(HD), shadow().getDataSource());
        assertTrue(player().isPlaying());
        // Within 1000 ms of the 40000 cached before the switch.
        assertEquals(40000, service.getCurrentPosition(), 1000);
        assertFalse(popup.isShowing());
    }

    @Test
    public void playUrlReplacesWhatPlays() throws Exception {
        init(0, SD);
        idle(300);
        MediaPlayer first = player();
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();

        // playUrl builds a new view and player for HD, titled Next.
        View view = show(service.playUrl("Next", sources(HD), 0, control));
        idle(300);
        // The old player is released to END and its wake lock let go, while the new one holds a
        // lock of its own.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertFalse(firstLock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(DataSource.toDataSource(HD), shadow().getDataSource());
        assertEquals("Next", text(view, "app_video_title"));
        assertTrue(player().isPlaying());
    }

    @Test
    public void gesturesSeekSetVolumeAndBrightness() throws Exception {
        View view = init(0, SD, HD);
        idle(300);
        // Paused at 0 so the seek results are exact.
        service.pause();
        service.seekTo(0);
        service.syncScreenFullState(true);
        int w = view.getWidth();
        int h = view.getHeight();

        // A swipe across half the width at mid height is expected to show +50 s in the overlay
        // before the seek lands.
        touch(view, w * 0.25f, h * 0.5f, w * 0.75f, h * 0.5f, w * 0.75f, h * 0.5f);
        assertTrue(visible(view, "app_video_fastForward_box"));
        assertEquals("+50s", text(view, "app_video_fastForward"));
        idle(0);
        // The seek lands after idle(0); the overlay stays up until 500 ms later.
        assertEquals(50000, service.getCurrentPosition());
        idle(500);
        assertFalse(visible(view, "app_video_fastForward_box"));
        // near the end a swipe back still moves the whole 50 s
        service.seekTo(DURATION - 10000);
        idle(0);
        touch(view, w * 0.75f, h * 0.5f, w * 0.25f, h * 0.5f, w * 0.25f, h * 0.5f);
        assertEquals("-50s", text(view, "app_video_fastForward"));
        idle(0);
        // From 110000, minus 50000 gives 60000, which is DURATION - 60000.
        assertEquals(DURATION - 60000, service.getCurrentPosition());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A swipe up on the right half over half the height raises the volume from 0 to half the
        // max, truncated: with a max of 15 that gives 7.
        touch(view, w * 0.75f, h * 0.75f, w * 0.75f, h * 0.25f, w * 0.75f, h * 0.25f);
        assertEquals((int) (0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(visible(view, "app_video_volume_box"));

        // Brightness starts at 100 in automatic mode.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // A half-height swipe up on the left half is expected to set 105 and switch to manual
        // mode; the label shows 105 of 255 as 41%, rounded down.
        touch(view, w * 0.25f, h * 0.75f, w * 0.25f, h * 0.25f, w * 0.25f, h * 0.25f);
        assertEquals(105, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(
                activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals("41%", text(view, "app_video_brightness"));
    }

    @Test
    public void playerEventsReachTheControlAndTheLoadingView() throws Exception {
        View view = init(0, SD);
        idle(300);

        // Info, completion and error events are fired straight from the shadow, as the player
        // would report them.
        shadowOf(player()).invokeInfoListener(IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(visible(view, "app_video_loading"));
        shadowOf(player()).invokeInfoListener(IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(visible(view, "app_video_loading"));
        shadowOf(player()).invokeCompletionListener();
        // After completion app_video_ll_bg shows again.
        assertTrue(visible(view, "app_video_ll_bg"));
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After an error the loading view shows.
        assertTrue(visible(view, "app_video_loading"));
        // Each event reaches the control exactly once.
        assertEquals(1, control.count("bufferingStart"));
        assertEquals(1, control.count("bufferingEnd"));
        assertEquals(1, control.count("completion"));
        assertEquals(1, control.count("error"));
    }

    @Test
    public void aSourceThatCannotBeOpenedIsAnError() throws Exception {
        // This url has no media info registered, so opening it fails; one error report is expected
        // and the loading view stays up.
        View view = init(0, "http://media.test/missing.mp4");

        assertEquals(1, control.count("error"));
        assertTrue(visible(view, "app_video_loading"));
    }

    @Test
    public void landscapeTurnsReachTheControlOnceInFullScreenOnly() throws Exception {
        init(0, SD);
        // Outside full screen, an upright reading and then a landscape one reach the control not
        // at all.
        turn(0, 9.8f);
        turn(9.8f, 0);
        assertEquals(0, control.count("landscapeRight"));

        show(service.playUrl("Next", sources(HD), 0, control));
        // In full screen the same two turns report landscapeRight once, and a reading on the
        // negative side of x reports landscapeLeft.
        service.syncScreenFullState(true);
        turn(0, 9.8f);
        turn(9.8f, 0);
        assertEquals(1, control.count("landscapeRight"));
        turn(-9.8f, 0);
        assertEquals(1, control.count("landscapeLeft"));
    }
}
