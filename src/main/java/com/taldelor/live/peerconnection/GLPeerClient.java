/*
 * Connects two devices over WebRTC. It joins a room through a SignalingClient, and when another
 * user joins it creates an offer on the main thread. Outgoing SDP and ICE candidates are sent to
 * peerId as JSON objects with a "type" field, and incoming ones of the same shape are parsed and
 * handed to the peer connection client. The peer connection is built once in connectToRoom, using
 * renderer callbacks that only setView assigns, so setView has to come first for those callbacks
 * to be non-null. When a publisher is given, this object registers itself as the static frame,
 * recorder and playback callback, which relays preview frames into the connection, decoded remote
 * pictures into an RtcRenderer, and PCM between WebRTC audio and the preview view; listener
 * callbacks are posted to the main looper.
 */
package com.taldelor.live.peerconnection;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.peerconnection.gles.RtcRenderer;
import com.taldelor.live.peerconnection.signaling.SignalingClient;
import com.taldelor.live.publisher.GLPublisher;
import com.taldelor.live.publisher.GLVideoView;
import com.taldelor.live.publisher.OnRtcAudioInterface;
import com.taldelor.live.publisher.OnRtcEventInterface;
import com.taldelor.live.publisher.OnRtcVideoInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Peer-to-peer client: joins a room on the signaling server, exchanges SDP and
 * ICE candidates with the remote peer and feeds local frames and audio into
 * the peer connection.
 */
public class GLPeerClient implements AppRTCClient, PeerConnectionClient.PeerConnectionEvents, SignalingClient.SignalingListener,
        OnRtcVideoInterface, VideoRendererGui.OnPictureCallback, WebRtcAudioManager.AudioTrackInterface, WebRtcAudioManager.RecorderInterface{
    private static final String TAG = "GLPeerClient";
    /**
     * Bound to the main looper, so every OnPConnectionStateListener callback runs on the UI
     * thread, whichever signaling or WebRTC thread raised the event.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The shown code assigns only Inited, Stopping and Stopped; release checks for Stopped so that
     * a second call skips the teardown.
     */
    private enum ConnectionState {
        Stopped, Stopping, Error, Inited
    };

    private SignalingClient signalingClient;
    PeerConnectionClient peerConnectionClient;

    private Context context;
    private GLSurfaceView glSurfaceView;

    /**
     * These defaults are replaced only by positive values from setRemoteDisplay and are passed to
     * glRenderer.setDisplay on every remote draw.
     */
    private int remoteDisplayWidth = 20;
    private int remoteDisplayHeight = 20;
    private float remoteDisplayScale = 0.4f;

    private PeerConnectionClient.PeerConnectionParameters peerConnectionParams;

    /**
     * Becomes true once this side has asked for an offer; a remote SDP received after that is
     * handled without creating an answer.
     */
    boolean offerCreated = false;
    /**
     * Together with answerPending, this delays answer creation until at least one remote candidate
     * has been added to the connection.
     */
    private boolean remoteCandidateAdded = false;
    private boolean answerPending = false;

    private boolean videoCallEnabled = false;

    private ConnectionState state;
    /**
     * Holds the time the last offer was started or the last remote SDP arrived; onIceConnected
     * subtracts it from the current time to report the connection delay.
     */
    long lastSignalTime = 0;
    /**
     * Cycles through 0..3 in switchRemoteScale to select the next remote view size.
     */
    private int remoteScaleIndex = 0;

    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager = null;

    /**
     * The user all outgoing signaling messages are addressed to; local descriptions and candidates
     * are not sent while it is null.
     */
    private String peerId;

    private String videoCodec = "VP8";
    private String audioCodec = "ISAC";

    /**
     * Passed to setVideobandwidth each time a peer connection is created, including on reconnect.
     */
    private int maxVideoBitrate = 300;

    Boolean webrtcEnabled = false;

    /**
     * Both callbacks stay null until setView creates them; the local one is only created when
     * setView is asked for a local view.
     */
    private VideoRenderer.Callbacks localRendererCallbacks = null;
    private VideoRenderer.Callbacks remoteRendererCallbacks = null;

    private boolean webrtcMode = false;
    /**
     * These are static, so the camera size and rotation from the last OnCameraParams call are
     * shared by all instances; texture frames carry no size of their own, so OnTextureFrame relies
     * on them.
     */
    private static int cameraWidth = 0;
    private static int cameraHeight = 0;
    private static int cameraRotation = 0;
    private OnRtcEventInterface eventInterface;
    private OnRtcAudioInterface audioInterface;
    private GLVideoView videoView;

    /**
     * Every method of this interface is invoked through mainHandler, never directly from a
     * signaling or WebRTC thread.
     */
    public interface OnPConnectionStateListener {
        void onSuccessJoinedPConnectionRoom(String room);
        void onFailedJoinedPConnectionRoom(String room, String description);
        void onPConnectionError(String errorMessage);
        void onP2PConnected(int delay);
        void onP2PDisconnected();
    }

    public void setListener(OnPConnectionStateListener listener) {
        this.stateListener = listener;
    }

    private GLPublisher publisher;
    private RtcRenderer glRenderer;
    OnPConnectionStateListener stateListener;

    /**
     * The three static callbacks are cleared first so that a registration left by an earlier
     * instance is not kept; with a null publisher they stay cleared and no preview view is
     * attached.
     */
    public GLPeerClient(Context context, GLPublisher publisher, boolean videoCallEnebled) {
        this.context = context;
        this.publisher = publisher;
        this.videoCallEnabled = videoCallEnebled;
        VideoRendererGui.setOnFrameCallback(null);
        WebRtcAudioManager.setRecorderCallback(null);
        WebRtcAudioManager.setAudioTrackCallback(null);

        // The same STUN and TURN entries and signaling parameters are reused for every connection
        // this instance creates, including the one rebuilt in onPeerConnectionClosed.
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer("stun:stun.peer.example:3478"));
        iceServers.add(new PeerConnection.IceServer("turn:stun.peer.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
        signalingParameters = new AppRTCClient.SignalingParameters(
                iceServers, true,
                "123456", "", "", null, null);
        state = ConnectionState.Inited;

        if (this.publisher != null) {
            this.webrtcEnabled = true;
            this.webrtcMode = true;

            if (this.webrtcMode) {
                // The headset state is read only once, here; PCM received from the peer reaches
                // the preview view only if a wired headset was plugged in at construction.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.isWiredHeadsetOn()) {
                    WebRtcAudioManager.setAudioTrackCallback(this);
                    LogUtil.info(TAG, "wired headset is ON, setAudioTrackCallback");
                } else {
                    WebRtcAudioManager.setAudioTrackCallback(null);
                    LogUtil.info(TAG, "wired headset is OFF");
                }

                // Registering as frame callback routes remote renderer init, draw and decoded
                // pictures to this object, and registering as recorder callback lets getPCM supply
                // the microphone data.
                VideoRendererGui.setOnFrameCallback(this);
                WebRtcAudioManager.setRecorderCallback(this);
            } else {
                VideoRendererGui.setOnFrameCallback(null);
                WebRtcAudioManager.setRecorderCallback(null);
                WebRtcAudioManager.setAudioTrackCallback(null);
            }

            // The preview view becomes both the event and audio sink, and it is told to push its
            // camera frames back through the OnRtcVideoInterface methods below.
            videoView = this.publisher.getPreview();
            this.eventInterface = videoView;
            this.audioInterface = videoView;
            videoView.setEnableWebrtc(true);
            videoView.setRtcVideoInterface(this);
        }
    }

    private void onAudioManagerDevicesChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
            Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices + ", "
                + "selected: " + selectedAudioDevice);
    }

    /**
     * The timestamp is taken before the offer is requested so that the delay reported in
     * onIceConnected covers the whole negotiation.
     */
    private void createOffer() {
        lastSignalTime = System.currentTimeMillis();
        peerConnectionClient.createOffer();
        offerCreated = true;
    }

    /**
     * The listener is detached before disconnecting so that no further signaling callbacks reach
     * this instance; the null check makes repeat calls harmless.
     */
    private void disconnectFromRoom() {
        if (signalingClient != null) {
            LogUtil.info(TAG, "disconnectFromRoom");
            signalingClient.setListener(null);
            signalingClient.disconnect();
            signalingClient = null;
        }
    }

    @Override
    public void connectToRoom(String roomName, String userName) {
        // The factory and connection are created only on the first call; later calls reuse them
        // and only rejoin if the signaling client has been dropped.
        if (peerConnectionClient == null) {
            peerConnectionParams = new PeerConnectionClient.PeerConnectionParameters(
                videoCallEnabled, false, false, 640, 480, 15, 100,
                    videoCodec, false, false, 32,
                    audioCodec, false, false,
                    false, false, false, false, false);
            // The client is obtained through getInstance rather than constructed here.
            peerConnectionClient = PeerConnectionClient.getInstance();
            peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParams, this);
            // Create peer connection client.
            VideoCapturer mediaVideoCapturer = createVideoCapturer();
            peerConnectionClient.createPeerConnection(
                    VideoRendererGui.getEglBaseContext(),
                    localRendererCallbacks,
                    remoteRendererCallbacks,
                    mediaVideoCapturer,
                    signalingParameters);
            peerConnectionClient.setVideobandwidth(maxVideoBitrate);

            LogUtil.info(TAG, "peer connection created");
        }

        LogUtil.info(TAG, "join Room, roomId: " + roomName + ", userId: " + userName);
        // A new signaling client is made only when none exists; it is dropped after a join
        // failure, after ICE connects, and on disconnect or release, so any of these allows a
        // fresh join.
        if (signalingClient == null) {
            final String roomUrl = "http://p2p.signaling.example:28800";
            signalingClient = new SignalingClient(roomUrl);
            signalingClient.setListener(this);
            signalingClient.joinRoom(roomName, userName);
        }

    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "offer");
            json.put("sdp", sdp.description);
            LogUtil.info(TAG, "sending offer sdp: " + json);
            sendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "answer");
            json.put("sdp", sdp.description);
            LogUtil.info(TAG, "sending answer sdp: " + json);
            sendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "candidate");
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("candidate", candidate.sdp);
            LogUtil.info(TAG, "sending candidate: " + json);
            sendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the connection but keeps the client object, unlike release, which closes and nulls
     * it. Clearing peerId stops further local descriptions and candidates from being sent until a
     * new peer joins.
     */
    @Override public void disconnect() {
        if (peerConnectionClient != null) {
            peerConnectionClient.closePeerConnection();
        }

        disconnectFromRoom();
        if (eventInterface != null) {
            eventInterface.OnRtcEvent(2, 0);
        }
        peerId = null;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * A non-positive argument keeps the previous value: for example, setRemoteDisplay(0, 240, -1f)
     * changes only the height, to 240.
     */
    public void setRemoteDisplay(int width, int height, float scale) {
        remoteDisplayWidth = (width > 0) ? width : remoteDisplayWidth;
        remoteDisplayHeight = (height > 0) ? height : remoteDisplayHeight;
        remoteDisplayScale = (scale > 0) ? scale : remoteDisplayScale;
    }

    /**
     * Messages are silently dropped when there is no signaling client, for example after ICE has
     * connected and the room has been left. Type 1 is the only message type onReceiveMsg accepts.
     */
    private void sendMessage(String message) {
        if (signalingClient != null) {
            signalingClient.sendMessage(message, 1, peerId);
        }
    }

    // implements OnRtcVideoInterface
    @Override
    public void OnPreviewFrame(byte[] I420Frame, int width, int height, int rotation) {
        if (peerConnectionClient != null) {
            peerConnectionClient.OnPreviewFrame(I420Frame, width, height, rotation);
        }
    }

    @Override
    public void OnTextureFrame(int oesTex, float[] matrix) {
        if (peerConnectionClient != null) {
            peerConnectionClient.OnTextureFrame(oesTex, matrix, cameraWidth, cameraHeight, cameraRotation);
        }
    }

    @Override
    public void OnCameraParams(int width, int height, int rotation) {
        cameraWidth = width;
        cameraHeight = height;
        cameraRotation = rotation;
    }

    // implements VideoRendererGui.OnPictureCallback
    @Override
    public void onRemoteRendererInit() {
        if (this.webrtcMode) {
            this.glRenderer = new RtcRenderer(this.context, false);
            this.glRenderer.init();
        }
    }

    @Override
    public void OnRemoteRendererDraw(int screenWidth, int screenHeight, float subWidth, float subHeight) {
        if (glRenderer != null) {
            glRenderer.setDisplay(remoteDisplayWidth, remoteDisplayHeight,
                    screenWidth, screenHeight, remoteDisplayScale, subWidth, subHeight);
            glRenderer.draw();
        }
    }

    @Override
    public void OnPictureDecoded(VideoRenderer.I420Frame i420Frame) {
        if (glRenderer != null) {
            glRenderer.updatePicture(i420Frame);
        }
    }

    // implements WebRtcAudioManager.RecorderInterface
    @Override
    public int getPCM(ByteBuffer bytes, int offsetInByte) {
        return (this.audioInterface != null) ? this.audioInterface.onGetLocalPCM(bytes, offsetInByte) : 0;
    }

    // implements WebRtcAudioManager.AudioTrackInterface
    @Override
    public void onPCM(ByteBuffer bytes, int nByte) {
        if (this.audioInterface != null) {
            this.audioInterface.onPeerPCM(bytes, nByte);
        }
    }

    // implements SignalingClient.SignalingListener
    @Override public void onJoinRoom(final SignalingClient client, final String room) {
        if (stateListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSuccessJoinedPConnectionRoom(room);
                }
            });
        }
    }

    @Override
    public void onFailedToJoinRoom(final SignalingClient client, final String room, final String reason) {
        disconnectFromRoom();
        if (stateListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onFailedJoinedPConnectionRoom(room, reason);
                }
            });
        }
    }

    @Override
    public void onUserJoinRoomNotify(final SignalingClient client, String roomId, final String id) {
        LogUtil.info(TAG, "onUserJoinRoomNotify: " + id);
        if (TextUtils.isEmpty(peerId)) {
            this.peerId = id;
        }
        offerCreated = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createOffer();
            }
        });
    }

    @Override
    public void onUserLeaveRoomNotify(final SignalingClient client, String roomId, final String id) {
        LogUtil.info(TAG, "peer leave Room Notify, id: " + id);
    }

    @Override
    public void onReceiveMsg(final SignalingClient client, final String message, final int type, String from) {
        LogUtil.info(TAG, "onMessage(): " + message);
        // Only type 1 messages, the type sendMessage uses, are processed; others are logged and
        // ignored.
        if (type != 1) {
            LogUtil.warn(TAG, "Unsupported type %d" + type);
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "JSONException: " + e.getMessage());
            return;
        }
        // The JSON "type" field selects the handling: "candidate", "offer" or "answer"; any other
        // value is ignored.
        String type2 = json.optString("type");

        if ("candidate".equals(type2)) {
            String sdpMid = json.optString("sdpMid");
            // An empty or missing sdpMid defaults to "video", and a missing sdpMLineIndex becomes
            // 0 through optInt.
            if (TextUtils.isEmpty(sdpMid)) {
                sdpMid = "video";
            }
            IceCandidate candidate = new IceCandidate(
                    sdpMid, json.optInt("sdpMLineIndex"), json.optString("candidate"));

            LogUtil.info(TAG, "addRemoteIceCandidate(): " + candidate);
            if (this.peerConnectionClient != null) {
                this.peerConnectionClient.addRemoteIceCandidate(candidate);
                remoteCandidateAdded = true;
                // Completes an answer that was deferred because the offer arrived before any
                // candidate.
                if (answerPending) {
                    this.peerConnectionClient.createAnswer();
                    answerPending = false;
                }
            }
        } else if ("offer".equals(type2) || "answer".equals(type2)) {
            String sdpDescription = json.optString("sdp");
            LogUtil.info(TAG, "Received remote sdp: desc " + sdpDescription);

            // Only the exact string "answer" gives an ANSWER; "offer" becomes an OFFER.
            SessionDescription sdp = new SessionDescription(
                    "answer".equals(type2) ?  SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER,
                    sdpDescription);
            this.peerConnectionClient.setRemoteDescription(sdp);
            // Only the side that did not send an offer creates an answer. For example, if an offer
            // arrives before any candidate, answerPending is set, and the first candidate that
            // arrives then triggers createAnswer.
            if (!offerCreated) {
                if (remoteCandidateAdded) {
                    LogUtil.info(TAG, "before createAnswer() (in sdp)");
                    this.peerConnectionClient.createAnswer();
                } else {
                    answerPending = true;
                    LogUtil.info(TAG, "waiting remote candidate ready to create answer");
                }
            }
            lastSignalTime = System.currentTimeMillis();
        }
    }

    /**
     * Used for MedisStream capture, returns null on failure.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        Logging.d(TAG, "Creating capturer using camera1 API.");
        // The capturer comes from the Camera1 enumerator, whose second argument is this instance's
        // webrtcMode.
        videoCapturer = createCameraCapturer(new Camera1Enumerator(false, this.webrtcMode));
        if (videoCapturer == null) {
            Logging.d(TAG, "Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Makes two passes over the device names: front-facing cameras first, then all others. It
     * returns the first capturer that is created successfully, or null if none is, including when
     * there are no devices.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Teardown runs only while the state is not Stopped, but the event notification at the end is
     * sent on every call.
     */
    public void release() {
        LogUtil.debug(TAG, "release()");
        if (ConnectionState.Stopped != state) {
            state = ConnectionState.Stopping;
            disconnectFromRoom();
            if (peerConnectionClient != null) {
                peerConnectionClient.close();
                peerConnectionClient = null;
            }

            if ( null != audioManager ) {
                audioManager.stop();
                audioManager = null;
            }

            VideoRendererGui.dispose();
            state = ConnectionState.Stopped;
        }

        if (eventInterface != null) {
            eventInterface.OnRtcEvent(2, 0);
        }
    }

    /**
     * Each call moves to the next size: 70, 50, 30, then back to 100 percent, always at the
     * top-left corner with aspect fit. For example, index 3 restores full size and wraps back to
     * 0.
     */
    public void switchRemoteScale() {
        switch (remoteScaleIndex) {
            case 0:
                VideoRendererGui.update(remoteRendererCallbacks, 0, 0, 70, 70, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                remoteScaleIndex = 1;
                break;
            case 1:
                VideoRendererGui.update(remoteRendererCallbacks, 0, 0, 50, 50, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                remoteScaleIndex = 2;
                break;
            case 2:
                VideoRendererGui.update(remoteRendererCallbacks, 0, 0, 30, 30, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                remoteScaleIndex = 3;
                break;
            case 3:
                VideoRendererGui.update(remoteRendererCallbacks, 0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                remoteScaleIndex = 0;
                break;
        }
    }

    public void switchCamera() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    /**
     * The remote renderer fills the whole view. The optional local renderer is created full size
     * and then moved to a 28 percent inset at 70,65. A new audio manager is created and started on
     * each call.
     */
    public void setView(GLSurfaceView view, boolean enableLocalView) {
        this.glSurfaceView = view;
        VideoRendererGui.setView(
                this.glSurfaceView,
                new VideoRendererGui.OnViewCreatedCallback() {
                    @Override
                    public void onCreated() {
                        LogUtil.info(TAG, "GL context is ready");
                    }
                });
        remoteRendererCallbacks = VideoRendererGui.create(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        if ( enableLocalView ) {
            localRendererCallbacks = VideoRendererGui.create(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            VideoRendererGui.update(localRendererCallbacks, 70, 65, 28, 28, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
        }

        // Create the audio manager.
        audioManager = AppRTCAudioManager.create(context);
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
            }
        });
    }

    public void startLocalVideo() {
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
    }

    public void stopLocalVideo() {
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
    }

    // implements PeerConnectionClient.PeerConnectionEvents
    @Override public void onLocalDescription(final SessionDescription sdp) {
        LogUtil.info(TAG, String.format("onLocalDescription() sdp: type %s, desc %s", sdp.type, sdp.description));
        if (peerId != null) {
            if (sdp.type == SessionDescription.Type.OFFER) {
                sendOfferSdp(sdp);
            } else {
                sendAnswerSdp(sdp);
            }
        }
    }

    @Override public void onIceCandidate(final IceCandidate candidate) {
        LogUtil.info(TAG, "Sending IceCandidate ...");
        if (peerId != null) {
            sendLocalIceCandidate(candidate);
        }
    }

    @Override public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        LogUtil.info(TAG, "Sending Local Ice Candidate Removals ...");
        if (peerId != null) {
            sendLocalIceCandidateRemovals(candidates);
        }
    }

    /**
     * Once ICE has connected, no more signaling is needed, so the room is left right away. The
     * delay is measured from lastSignalTime: an offer started at 10,000 ms and a connection at
     * 10,850 ms reports 850, cast to int for the listener.
     */
    @Override public void onIceConnected() {
        disconnectFromRoom();

        long delay = System.currentTimeMillis() - lastSignalTime;
        LogUtil.info(TAG, "ICE connected, delay= " + delay + " msec");

        this.peerConnectionClient.enableStatsEvents(true, 1000);

        if (eventInterface != null) {
            eventInterface.OnRtcEvent(1, 0);
        }

        if (stateListener != null) {
            final long finalDelay = delay;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onP2PConnected((int)finalDelay);
                }
            });
        }
    }

    /**
     * Only disconnections flagged as remote are passed on to the listener; local ones are just
     * logged.
     */
    @Override public void onIceDisconnected(boolean isRemote) {
        LogUtil.info(TAG, "onIceDisconnected()");

        if ( stateListener != null && isRemote ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onP2PDisconnected();
                }
            });
        }
    }

    /**
     * On reconnect, a new connection is built on the same client, with a fresh capturer, the same
     * callbacks and signaling parameters, and the bandwidth limit applied again.
     */
    @Override public void onPeerConnectionClosed(boolean isReconnect) {
        LogUtil.info(TAG, "onPeerConnectionClosed()");
        if (isReconnect) {
            // Create peer connection client.
            VideoCapturer mediaVideoCapturer = createVideoCapturer();
            peerConnectionClient.createPeerConnection(
                    VideoRendererGui.getEglBaseContext(),
                    localRendererCallbacks,
                    remoteRendererCallbacks,
                    mediaVideoCapturer,
                    signalingParameters);
            peerConnectionClient.setVideobandwidth(maxVideoBitrate);
        }
    }

    /**
     * The stats enabled in onIceConnected are only logged, one line per report.
     */
    @Override public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        for (int i = 0; i < reports.length; i++) {
            LogUtil.debug(TAG, "ICE reports[" + i + "]: " + reports[i].toString());
        }
    }

    /**
     * The error description is passed unchanged to the listener on the main thread; nothing is
     * torn down here.
     */
    @Override
    public void onPeerConnectionError(final String description) {
        if (stateListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onPConnectionError(description);
                }
            });
        }
    }
}
