/*
 * Camera preview and recording view that opens the camera on a background handler thread and
 * renders each frame two ways. In texture mode it draws through OpenGL ES onto the screen and,
 * while recording, onto an encoder input surface; in normal mode it feeds raw preview buffers to a
 * software or system encoder. Encoded video and AAC audio go through FFMuxer, or video alone is
 * written as a raw H.264 stream when the output path ends in .h264. Microphone PCM is mixed with
 * background-music PCM from an audio player and with peer PCM from an RTC session before encoding,
 * using position-indexed byte buffers guarded by audioLock. Camera setup runs as the message chain
 * MSG_SETUP_CAMERA, MSG_SET_PREVIEW_SIZE, MSG_START_PREVIEW on cameraThread. Recording opens the
 * muxer on a worker thread and then posts MSG_RECORD_START, so the encoders open on the main
 * thread.
 */
package com.taldelor.live.publisher;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.faceunity.wrapper.faceunity;
import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.core.utils.Util;
import com.taldelor.live.publisher.camera.CameraManager;
import com.taldelor.live.publisher.camera.CameraSizeUtil;
import com.taldelor.live.publisher.camera.MessageReceiver;
import com.taldelor.live.publisher.filter.VideoFilter;
import com.taldelor.live.publisher.filter.VideoFilter.FilterType;
import com.taldelor.live.publisher.gles.EglCore;
import com.taldelor.live.publisher.gles.EglWindowSurface;
import com.taldelor.live.publisher.gles.FilterRenderer;
import com.taldelor.live.publisher.gles.FrameBuffer;
import com.taldelor.live.publisher.gles.GlUtil;
import com.taldelor.live.publisher.gles.ScreenRenderer;
import com.taldelor.live.publisher.record.RecordConfig;
import com.taldelor.live.publisher.record.SurfaceRecorder;
import com.taldelor.live.publisher.sdk.AudioCodec;
import com.taldelor.live.publisher.sdk.AudioEncoder;
import com.taldelor.live.publisher.sdk.FFMuxer;
import com.taldelor.live.publisher.sdk.VideoCodec;
import com.taldelor.live.publisher.sdk.VideoEncoder;
import com.taldelor.live.publisher.util.AudioRecorder;
import com.taldelor.live.publisher.util.BitmapSaver;
import com.taldelor.live.publisher.util.Mp4Optimizer;
import com.taldelor.live.publisher.util.OrientationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One object receives SurfaceTexture frames, surface lifecycle calls, player PCM, RTC audio and
 * events, camera-thread messages, recorder PCM and encoder output. Its fields are therefore shared
 * by the main thread, the camera thread, the audio recorder thread and the encoder callbacks. Only
 * the encoder handles and the audio buffers are guarded, by videoLock and audioLock.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GLVideoView extends SurfaceView
		implements
			SurfaceTexture.OnFrameAvailableListener,
			SurfaceHolder.Callback,
			OnAudioPlayerInterface,
			OnRtcAudioInterface,
			OnRtcEventInterface,
			MessageReceiver,
			AudioRecorder.AudioRecorderListener,
			AudioCodec.AudioDataListener,
			VideoCodec.VideoDataListener {
	/**
	 * Camera is unable to open and preview.
	 */
	public static final int CAMERA_ERROR_FAIL_TO_OPEN = -501;

	/**
	 * The default sample rate of audio recording
	 */
	private static final int AUDIO_SAMPLE_RATE = 44100;

	/**
	 * The default channel count of audio recording
	 */
	private static final int AUDIO_CHANNELS = 1;

	/**
	 * The default AAC bitrate of audio recording
	 */
	private static final int AUDIO_BITRATE = 64000;

	/**
	 * The size in bytes of the audio recording buffers
	 */
	private static final int AUDIO_BUFFER_SIZE = 88200;

	/**
	 * The size in bytes of the audio player buffer
	 */
	private static final int AUDIO_PLAYER_BUFFER_SIZE = 441000;

	/**
	 * Minimum sleep time in milliseconds used by the encoding frame-rate control
	 */
	private static final int FRAME_SKIP_THRESHOLD = 5;

	/**
	 * Landscape, right side
	 */
	public static final int ORIENTATION_LANDSCAPE_RIGHT = 1;

	/**
	 * Landscape, left side
	 */
	public static final int ORIENTATION_LANDSCAPE_LEFT = 2;

	/**
	 * Portrait
	 */
	public static final int ORIENTATION_PORTRAIT = 0;

	/**
	 * Unable to initialize muxer or output file. see FFMuxer.nativeOpen()
	 */
	public static final int RECORD_ERROR_INIT_MUXER = -200;

	/**
	 * Unable to open audio recorder
	 */
	public static final int RECORD_ERROR_INIT_AUDIO_REC = -201;

	/**
	 * Unable to initialize audio encoder
	 */
	public static final int RECORD_ERROR_INIT_AUDIO_ENC = -202;

	/**
	 * Unable to initialize video encoder
	 */
	public static final int RECORD_ERROR_INIT_VIDEO_ENC = -203;

	/**
	 * Unable to write video frame.
	 */
	public static final int RECORD_ERROR_WRITE_VIDEO_FRAME = -301;

	/**
	 * Unable to write audio frame.
	 */
	public static final int RECORD_ERROR_WRITE_AUDIO_FRAME = -302;

	/**
	 * writing video frames is too slow (see also RECORD_INFO_ENCODE_TOO_SLOW)
	 */
	public static final int RECORD_ERROR_WRITE_FRAME_LATE = -303;

	/**
	 * Unable to set video SPS/PPS parameter
	 */
	public static final int RECORD_ERROR_SET_VIDEO_PARAM = -401;

	/**
	 * video encoding is too slow (see also RECORD_ERROR_WRITE_FRAME_LATE)<br>
	 * Notice: GLVideoView will NOT auto adjust its resolution nor bitrate.
	 */
	public static final int RECORD_INFO_ENCODE_TOO_SLOW = -701;

	/**
	 * 缩放显示模式。<br>
	 * 等比例缩放视频，完全显示在View中，周围可能会有空隙。
	 */
	public static final int SCREEN_FIT = 0;

	/**
	 * 原始大小显示模式。<br>
	 * 显示尺寸使用视频的真实尺寸。
	 */
	public static final int SCREEN_CENTER = 3;

	/**
	 * 拉伸显示模式。<br>
	 * 显示尺寸使用View的尺寸，视频画面可能会有拉伸。
	 */
	public static final int SCREEN_STRETCH = 1;

	/**
	 * 裁剪显示模式。<br>
	 * The video keeps its aspect ratio and fills the view; the part outside the view is trimmed off.
	 */
	public static final int SCREEN_FILL = 2;

	/**
	 * Display mode description
	 */
	public static final String[] DISPLAY_MODE_DESC = new String[]{"自适应",
			"铺满屏幕", "放大裁切", "原始大小"};

	private static final String TAG = "GLVideoView";

	/**
	 * Default capture size passed to setPreviewSize by initialize, so scale math has a non-zero
	 * preview size before the camera reports one.
	 */
	private static final int DEFAULT_VIDEO_WIDTH = 640;

	private static final int DEFAULT_VIDEO_HEIGHT = 480;

	/**
	 * openMuxer polls three times at this interval, so a recording start waits at most 1500 ms for
	 * eglCore before failing.
	 */
	private static final int EGL_WAIT_MSEC = 500;

	/**
	 * OnAudioData sleeps in steps of this length until spsPps is set, so no audio sample reaches
	 * the muxer before the video parameter sets.
	 */
	private static final int SPS_WAIT_MSEC = 100;

	/**
	 * Limit for the moving average of muxer write time in onData; while the average stays above
	 * it, every written frame reports RECORD_ERROR_WRITE_FRAME_LATE.
	 */
	private static final int WRITE_FRAME_LATE_MSEC = 100;

	/**
	 * drawFrame loads this bundle from the assets under fu/ with a .bundle suffix when any face
	 * effect is requested.
	 */
	private static final String BEAUTIFICATION_BUNDLE_NAME = "face_beautification";

	/**
	 * The three defaults are applied to the beautification item only when filterName is one of
	 * FILTER_NAMES; an explicit non-negative level set by a setter overrides them on the same
	 * frame.
	 */
	private static final double DEFAULT_CHEEK_THINNING = 1.0;

	private static final double DEFAULT_EYE_ENLARGING = 1.0;

	private static final double DEFAULT_RED_LEVEL = 0.5;

	/**
	 * Holds the application context in the four-argument and five-argument constructors and the
	 * view's own context otherwise; onDestroy sets it to null, so later toasts, dialogs or asset
	 * loads need a live view.
	 */
	private Context context;

	/**
	 * Interface to be implement for monitoring encoding state, Error listener, etc.
	 */
	public interface EncoderListener {
		/**
		 * Invoked when the encoders are ready and recording has started
		 *
		 * @param view
		 *            the GLVideoView
		 */
		void onConnected(GLVideoView view);

		/**
		 * Monitor the info, e.g. encoding performance.
		 * <ul>
		 * <li>RECORD_INFO_ENCODE_TOO_SLOW: the encoding is too slow to keep up.</li>
		 * </ul>
		 *
		 * @param view
		 *            the GLVideoView
		 * @param state
		 *            detailed state
		 * @param arg
		 *            detailed params
		 *
		 */
		void onInfo(GLVideoView view, int state, int arg);

		/**
		 * Handles error during encoding.
		 *
		 * @param view
		 *            the GLVideoView
		 * @param error
		 *            error type
		 * @param arg
		 *            detailed params
		 */
		void onError(GLVideoView view, int error, int arg);
	}

	/**
	 * open camera result callback event
	 */
	public interface CameraListener {
		/**
		 * Camera is ready and start to preview
		 * <p/>
		 * 摄像头参数设置成功，可以开始预览。
		 *
		 * @param view
		 *            the GLVideoView
		 * @param isFrontCameraFacing
		 *            is front-facing camera
		 * @param isFirstTime
		 *            is first time or switch from another camera
		 */
		void onCameraOpen(GLVideoView view, boolean isFrontCameraFacing, boolean isFirstTime);

		/**
		 * Camera is unable to open and preview.
		 *
		 * @param view
		 *            the GLVideoView
		 * @param isFrontCameraFacing
		 *            is front-facing camera
		 * @param error
		 *            error code
		 */
		void onCameraOpenFailed(GLVideoView view, boolean isFrontCameraFacing, int error);
	}

	/**
	 * 截图回调接口
	 *
	 */
	public interface TakePictureListener {
		/**
		 * @param bitmap
		 *            image
		 */
		void takePictureOK(Bitmap bitmap);

		/**
		 * Called with the full path of the saved JPEG, from drawFrame in texture mode or from
		 * SavePictureTask in normal mode.
		 */
		void takePictureOK(String path);

		/**
		 * SavePictureTask reports -100 here when writing the JPEG throws.
		 */
		void takePictureError(int error);
	}

	/**
	 * Handler bound to cameraThread's looper; it forwards every message to the MessageReceiver,
	 * which is the view itself, so camera setup never blocks the UI thread.
	 */
	private static class ReceiverHandler extends Handler {
		/**
		 * The codes form a chain: SETUP_CAMERA opens the camera and posts SET_PREVIEW_SIZE, which
		 * configures parameters and posts START_PREVIEW.
		 */
		public static final int MSG_SETUP_CAMERA = 1001;

		public static final int MSG_SET_PREVIEW_SIZE = 1002;

		public static final int MSG_START_PREVIEW = 1003;

		public static final int MSG_START_RECORD = 1004;

		public static final int MSG_SHOW_SIZE_DIALOG = 1010;

		private WeakReference<GLVideoView> viewRef;

		private MessageReceiver receiver;

		public ReceiverHandler(Looper looper, MessageReceiver receiver) {
			super(looper);
			this.receiver = receiver;
		}

		@Override
		public void handleMessage(Message msg) {
			// Unknown codes reach the receiver too and fall into its default branch.
			receiver.handleMessage(msg);
		}
	}

	/**
	 * Runs on the main looper: MSG_DRAW_FRAME from onFrameAvailable triggers drawFrame, and
	 * SurfaceRecorder delivers encoded H.264 output through its callbacks. The WeakReference keeps
	 * queued messages from holding the view alive.
	 */
	private static class EncoderHandler extends Handler
			implements
				SurfaceRecorder.RecorderCallback {
		public static final int MSG_DRAW_FRAME = 1;

		public static final int MSG_UPDATE_TIMESTAMP = 2;

		private WeakReference<GLVideoView> viewRef;

		public EncoderHandler(GLVideoView view) {
			super(Looper.getMainLooper());
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void onTimestamp(long timestamp) {
			// The 64-bit timestamp is split across the two int arguments, high word in arg1 and
			// low word in arg2; 0x100000002 gives arg1 1 and arg2 2.
			sendMessage(obtainMessage(MSG_UPDATE_TIMESTAMP, (int) (timestamp >> 32),
					(int) timestamp));
		}

		@TargetApi(16)
		@Override
		public boolean onFrameEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
			// Every encoded buffer adds to videoBytesWritten; it is then either handed to the
			// muxer with its BufferInfo, or copied out and written as a raw frame when muxerOutput
			// is false.
			GLVideoView glvideoView = viewRef.get();
			glvideoView.videoBytesWritten += info.size;
			if (glvideoView.muxerOutput && glvideoView.muxer != null) {
				long start = System.currentTimeMillis();
				glvideoView.muxer.writeSampleData(glvideoView.videoTrack, buffer, info);
				// Moving average that weights the new sample by 1/5: a previous average of 10 ms
				// and a 20 ms write give (20 + 40) / 5 = 12 ms.
				glvideoView.avgWriteFrameMsec = (int) ((System.currentTimeMillis() - start + glvideoView.avgWriteFrameMsec * 4) / 5);
				// Latency and bitrate are refreshed only every tenth encoded frame to keep the
				// per-frame cost low.
				if (glvideoView.encodeFrameCount % 10 == 0) {
					// elapsed surface time in microseconds
					long surfaceTimeUs = (glvideoView.cameraTexture.getTimestamp()
							- glvideoView.surfaceStartTime) / 1000;
					// SurfaceTexture time elapsed since the first encoded frame, minus the
					// buffer's presentation time, in milliseconds: 2,000,000 µs against a
					// 1,900,000 µs pts gives 100 ms.
					glvideoView.latencyMsec = (int) (surfaceTimeUs - info.presentationTimeUs) / 1000;
					if (glvideoView.encodeFrameCount > glvideoView.recordConfig.frameRate) {
						// Bytes × 8 × 1000 / µs is bits per millisecond, i.e. kbps: 250,000 bytes
						// over 2,000,000 µs gives 1000 kbps. It is skipped until more frames than
						// the frame rate, roughly one second, so a short interval cannot inflate
						// the figure.
						glvideoView.videoKbps = (int) (glvideoView.videoBytesWritten * 8 * 1000 / surfaceTimeUs);
					}
				}
			} else {
				// The raw path needs a byte array because writeRawFrame may prepend SPS/PPS into
				// rawWriteBuffer before writing.
				byte[] byteArray = new byte[info.size];
				buffer.get(byteArray);
				glvideoView.writeRawFrame(byteArray, 0, info.size);
			}

			return true;
		}

		@Override
		public void onCodecConfig(ByteBuffer buffer, MediaCodec.BufferInfo info) {
			LogUtil.info(TAG, "Java: onCodecConfig()");
			GLVideoView glvideoView = viewRef.get();
			// Only the first codec-config buffer is kept; it goes to the muxer if one is open and
			// is reused by writeRawFrame for IDR frames. closeVideoEncoder2 clears it for the next
			// session.
			if (glvideoView.spsPps == null) {
				glvideoView.spsPps = new byte[info.size];
				buffer.get(glvideoView.spsPps);
				if (glvideoView.muxer != null) {
					glvideoView.muxer.nativeSetSpsAndPps(glvideoView.spsPps);
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the view was collected; they are dropped instead of
			// dereferencing a null view.
			GLVideoView glvideoView = viewRef.get();
			if (glvideoView == null) {
				LogUtil.debug(TAG, "Got message for dead view");
				return;
			}
			switch (msg.what) {
				case MSG_DRAW_FRAME :
					glvideoView.drawFrame();
					break;
				case MSG_UPDATE_TIMESTAMP : {
					// The low word is masked with 0xffffffff so a negative arg2 does not
					// sign-extend over the high word when OR-ed in.
					long timestamp = ((long) msg.arg1 << 32) | (((long) msg.arg2) & 0xffffffffL);
					break;
				}
				default :
					// Only the two codes above are posted to this handler; any other code is a
					// programming error and fails loudly.
					throw new RuntimeException("Unknown message " + msg.what);
			}
		}
	}

	/**
	 * Main-looper handler that opens encoders when recording starts and turns the internal error
	 * codes into EncoderListener callbacks on the UI thread: 2001 maps to
	 * RECORD_ERROR_WRITE_VIDEO_FRAME, 2003 to RECORD_ERROR_INIT_MUXER, 2007 to
	 * RECORD_ERROR_SET_VIDEO_PARAM, and so on.
	 */
	private static class EventHandler extends Handler {
		private static final int MSG_RECORD_START = 1004;

		private static final int MSG_INIT_ORIENTATION = 1005;

		private static final int MSG_REQUEST_LAYOUT = 1101;

		private static final int MSG_AUDIO_COMPLETE = 1201;

		private static final int MSG_ERR_WRITE_VIDEO = 2001;

		private static final int MSG_ERR_WRITE_AUDIO = 2002;

		private static final int MSG_ERR_INIT_MUXER = 2003;

		private static final int MSG_ERR_INIT_AUDIO_REC = 2004;

		private static final int MSG_ERR_INIT_AUDIO_ENC = 2005;

		private static final int MSG_ERR_RESERVED = 2006;

		private static final int MSG_ERR_SET_PARAM = 2007;

		private WeakReference<GLVideoView> viewRef;

		public EventHandler(GLVideoView view) {
			super(Looper.getMainLooper());
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			GLVideoView glvideoView = viewRef.get();
			if (glvideoView == null) {
				LogUtil.debug(TAG, "Got message for dead view");
				return;
			}
			switch (msg.what) {
				case MSG_INIT_ORIENTATION :
					// Posted one second after initialize; it acts only when deviceOrientation is
					// still ORIENTATION_UNKNOWN (-1), forcing portrait and starting a 640x480
					// camera setup that MSG_SETUP_CAMERA had been deferring.
					if (glvideoView.deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
						glvideoView.deviceOrientation = 0;
						glvideoView.cameraHandler.sendMessage(glvideoView.cameraHandler.obtainMessage(
								ReceiverHandler.MSG_SETUP_CAMERA, 640, 480));
					}
					break;
				case MSG_RECORD_START :
					// A .ts output is passed to openAudioEncoder as needAdts, so each AAC frame
					// carries its own header.
					boolean isStreamMode = glvideoView.recordConfig.outputPath.endsWith(".ts");
					boolean succ;
					// open video encoder
					if (glvideoView.textureEncodeMode) {
						// The video encoder opens first; texture mode depends on eglCore, which
						// openMuxer already waited for. Each failure reports its error and breaks
						// out, leaving recording false.
						succ = glvideoView.openTextureEncoder();
						if (!succ) {
							if (glvideoView.encoderListener != null) {
								glvideoView.encoderListener.onError(glvideoView,
										RECORD_ERROR_INIT_VIDEO_ENC, 0);
							}
							break;
						}
					} else {
						succ = glvideoView.openSoftwareEncoder();
						if (!succ) {
							if (glvideoView.encoderListener != null) {
								glvideoView.encoderListener.onError(glvideoView,
										RECORD_ERROR_INIT_VIDEO_ENC, 0);
							}
							break;
						}
					}
					// open audio encoder
					if (glvideoView.muxerOutput && glvideoView.recordConfig.hasAudio) {
						// Audio exists only with a muxer and hasAudio; a raw .h264 output is
						// video-only, so both audio steps are skipped.
						succ = glvideoView.openAudioEncoder(isStreamMode);
						if (!succ) {
							if (glvideoView.encoderListener != null) {
								glvideoView.encoderListener.onError(glvideoView,
										RECORD_ERROR_INIT_AUDIO_ENC, 0);
							}
							break;
						}
					}
					// open audio recorder
					if (glvideoView.muxerOutput && glvideoView.recordConfig.hasAudio) {
						succ = glvideoView.startAudioRecorder();
						if (!succ) {
							if (glvideoView.encoderListener != null) {
								glvideoView.encoderListener.onError(glvideoView,
										RECORD_ERROR_INIT_AUDIO_REC, 0);
							}
							break;
						}
					}
					// The start time is taken only after every encoder opened; the preview
					// callback, drawFrame and updateStats derive timestamps and durations from it.
					glvideoView.recordStartTime = System.currentTimeMillis();
					glvideoView.recording = true;
					glvideoView.stopping = false;
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onConnected(glvideoView);
					}
					break;
				case MSG_AUDIO_COMPLETE :
					// 音频播放完成
					if (glvideoView.audioPlayerControl != null) {
						// Posted from onComplete on the player's thread so stop() runs on the main
						// thread.
						glvideoView.audioPlayerControl.stop();
					}
					break;
				case MSG_REQUEST_LAYOUT :
					// Posted from the camera thread in normal mode, because view layout must be
					// requested on the UI thread.
					glvideoView.requestLayout();
					break;
				case MSG_ERR_INIT_MUXER :
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onError(glvideoView, RECORD_ERROR_INIT_MUXER,
								0);
					}
					break;
				case MSG_ERR_INIT_AUDIO_REC :
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onError(glvideoView,
								RECORD_ERROR_INIT_AUDIO_REC, 0);
					}
					break;
				case MSG_ERR_INIT_AUDIO_ENC :
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onError(glvideoView,
								RECORD_ERROR_INIT_AUDIO_ENC, 0);
					}
					break;
				case MSG_ERR_WRITE_VIDEO :
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onError(glvideoView,
								RECORD_ERROR_WRITE_VIDEO_FRAME, 0);
					}
					break;
				case MSG_ERR_WRITE_AUDIO :
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onError(glvideoView,
								RECORD_ERROR_WRITE_AUDIO_FRAME, 0);
					}
					break;
				case MSG_ERR_SET_PARAM :
					if (glvideoView.encoderListener != null) {
						glvideoView.encoderListener.onError(glvideoView,
								RECORD_ERROR_SET_VIDEO_PARAM, 0);
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Receives camera setup messages on cameraThread.
	 */
	private ReceiverHandler cameraHandler;

	/**
	 * Main-thread handler for frame draws and SurfaceRecorder callbacks.
	 */
	private EncoderHandler renderHandler;

	private HandlerThread cameraThread;

	/**
	 * Main-thread handler for recording start and error notifications.
	 */
	private EventHandler eventHandler;

	/** watermark bitmap */
	private Bitmap watermarkBitmap;

	/** watermark text */
	private String watermarkText;

	/** watermark text size */
	private int textSize;

	/** watermark left position */
	private int watermarkLeft;

	/** watermark top position */
	private int watermarkTop;

	/** watermark width */
	private int watermarkWidth;

	/** watermark height */
	private int watermarkHeight;

	/** used to render watermark texture */
	private FilterRenderer watermarkRenderer;

	/** GL texture id for watermark */
	private int watermarkTexture;

	/**
	 * Identity texture matrix for the watermark quad; drawFrame also uses it when drawing the
	 * snapshot bitmap.
	 */
	private final float[] watermarkMatrix = new float[16];

	private int previewTexture;

	/**
	 * displayer orientation
	 */
	private int displayOrientation;

	/** Surface width */
	private int surfaceWidth;

	/** Surface height */
	private int surfaceHeight;

	/** Frame width on the screen */
	private int frameWidth;

	/** Frame height on the screen */
	private int frameHeight;

	/**
	 * Single EGL context shared by the preview surface, the encoder surface and ScreenRenderer;
	 * created in setupGlSurface and released in stop. openMuxer waits for it before recording can
	 * start in texture mode.
	 */
	private EglCore eglCore;

	/**
	 * Null once the surface is destroyed; drawFrame uses that to choose between dropping surplus
	 * frames and sleeping, and to know it must latch camera frames itself.
	 */
	private EglWindowSurface previewWindowSurface;

	/**
	 * 编码模式下使用的Surface
	 * <p/>
	 * 用于SurfaceRecorder
	 *
	 * @see SurfaceRecorder#getInputSurface()
	 */
	private EglWindowSurface recordWindowSurface;

	/**
	 * Offscreen renderer created while previewOnly, so camera frames keep being consumed without a
	 * visible surface.
	 */
	private ScreenRenderer screenRenderer;

	/**
	 * camera SurfaceTexture used in texture mode
	 *
	 * @see #onFrameAvailable(SurfaceTexture)
	 * @see #surfaceCreated(SurfaceHolder)
	 */
	private SurfaceTexture cameraTexture;

	/** used to render camera texture */
	private FilterRenderer filterRenderer;

	/** OES texture id the camera renders into */
	private int oesTextureId;

	/**
	 * appliedFilter is the program filterRenderer runs now; selectedFilter is the request.
	 * drawFrame rebuilds the program when they differ.
	 */
	private FilterType appliedFilter;

	private FilterType selectedFilter;

	/**
	 * filterParams belong to the applied program and pendingFilterParams to the request; drawFrame
	 * compares them by reference, so any new array triggers a rebuild even with equal values.
	 */
	private float[] filterParams;

	private float[] pendingFilterParams;

	private EncoderListener encoderListener;

	private CameraListener cameraListener;

	private OnRtcVideoInterface rtcVideoInterface;

	/**
	 * Last camera size requested through MSG_SETUP_CAMERA; reused when orientation, camera facing
	 * or encode mode forces a new setup. The size actually chosen is previewWidth/previewHeight.
	 */
	private int cameraWidth = 640;

	private int cameraHeight = 480;

	/**
	 * 视频采集宽度
	 */
	private int previewWidth;

	/**
	 * 视频采集高度
	 *
	 * @see #previewWidth
	 */
	private int previewHeight;

	/** [0, 90, 180, 270] device orientation, -1 if unknown */
	private int deviceOrientation = -1;

	private OrientationListener orientationListener;

	/** recording parameter */
	private RecordConfig recordConfig;

	private FFMuxer muxer = null;

	/** video track index in muxer */
	private int videoTrack = -1;

	/** audio track index in muxer */
	private int audioTrack = -1;

	/** FDK-AAC or system AAC encoder */
	private AudioEncoder audioEncoder;

	/**
	 * Delivers microphone PCM to OnPCMData; stopped and set to null by closeAudioRecorder2, so
	 * each recording builds a new one.
	 */
	private AudioRecorder audioRecorder;

	/**
	 * First header delivered by OnLATMheader; cleared by closeAudioEncoder2.
	 */
	private byte[] latmHeader = null;

	/** lock for audio encoding & player */
	private Lock audioLock = null;

	/**
	 * 是否静音录像
	 *
	 * @see #setMute(boolean)
	 */
	private boolean muted = false;

	/**
	 * H264 video encoder used in normal encode mode
	 */
	private VideoEncoder videoEncoder = null;

	/**
	 * H.264 SPS and PPS data
	 */
	private byte[] spsPps = null;

	/**
	 * One-megabyte scratch buffer for raw output; it holds an optional SPS/PPS prefix plus one
	 * encoded frame per write.
	 */
	private byte[] rawWriteBuffer = null;

	private FileOutputStream rawOutputStream;

	/**
	 * Running total of bytes written in raw mode, prefixes excluded.
	 */
	private int rawBytesWritten = 0;

	/**
	 * write a 4-byte length before each raw frame
	 */
	private boolean writeLengthPrefix = false;

	/**
	 * lock for video encoding
	 */
	private Lock videoLock = null;

	/** recording width */
	private int encodeWidth;

	/** recording height */
	private int encodeHeight;

	/** SDK version in OS */
	private int sdkVersion;

	private SurfaceRecorder surfaceRecorder;

	/** 美颜程度 */
	private float beautifyLevel = 0.3f;

	/**
	 * SurfaceTexture timestamp in nanoseconds of the first encoded frame; encoder presentation
	 * times are relative to it, and 0 means not yet set.
	 */
	private long surfaceStartTime = 0;

	/** Used by preview. 预览时Surface缩放系数 */
	private float surfaceScaleX = 1.0f, surfaceScaleY = 1.0f;

	/** Used by encode, 编码时缩放系数 */
	private float encodeScaleX = 1.0f, encodeScaleY = 1.0f;

	/**
	 * OES texture matrix, see SurfaceTexture.getTransformMatrix()
	 */
	private final float[] textureMatrix = new float[16];

	/**
	 * write video & audio stream through the muxer
	 * <p/>
	 * false when writing a raw .h264 stream
	 */
	private boolean muxerOutput = true;

	private boolean firstCameraOpen = true;

	/** variables below used by RTC part */
	private boolean webrtcEnabled = false;

	/**
	 * Set and cleared by OnRtcEvent; it enables the 15 fps limit in the preview callback and the
	 * RTC branches of OnPCMData and drawFrame.
	 */
	private boolean rtcConnected = false;

	/**
	 * Frame count and start time used only to cap preview frames to 15 fps while RTC is connected.
	 */
	private long rtcFrameCount;

	private long rtcStartTime;

	/**
	 * Microphone PCM kept for the RTC side; OnPCMData appends and onGetLocalPCM consumes, each
	 * buffer being linear with a read and a write position and compacted to the start when it
	 * fills.
	 */
	private byte[] audioRecordBuffer = null;

	/**
	 * Peer PCM appended by onPeerPCM and mixed into the microphone data by OnPCMData.
	 */
	private byte[] peerAudioBuffer = null;

	/**
	 * Background-music PCM appended by onPlayerPCM and mixed by OnPCMData; allocated on the first
	 * onStart.
	 */
	private byte[] playerAudioBuffer = null;

	private int peerAudioWritePos, peerAudioReadPos;

	private int audioWritePos, audioReadPos;

	private int playerWritePos, playerReadPos;

	/**
	 * Set when recording stops so onGetLocalPCM returns -3 instead of waiting for data that will
	 * not arrive.
	 */
	private boolean audioRecordStopping;

	/**
	 * True between player onStart and onStop; OnPCMData mixes music only while it is set.
	 */
	private boolean playerActive = false;

	/**
	 * Player position minus recorder time in ms, used to align music with the microphone; -1 means
	 * recompute on the next PCM block.
	 */
	private int playerTimeOffset = -1;

	/**
	 * Player time of the last onPlayerPCM block, in milliseconds.
	 */
	private int playerPositionMs;

	private AudioPlayerControlInterface audioPlayerControl;

	private OnAudioPlayerInterface audioPlayerCallback;

	private float songVolume = 1.0f;

	private float micVolume = 1.0f;

	private boolean recording = false;

	/**
	 * Set during stopRecording so callbacks that see recording still true stop feeding encoders
	 * that are closing.
	 */
	private boolean stopping = false;

	private boolean surfaceReady = false;

	/** surface is destroyed, the camera texture is consumed offscreen */
	private boolean previewOnly = false;

	/**
	 * Set by startPreview; if the surface is not ready yet, surfaceCreated sends the deferred
	 * camera setup and clears it.
	 */
	private boolean previewRequested = false;

	/**
	 * Set once camera parameters are applied; setRtcVideoInterface uses it to decide whether
	 * camera parameters can be reported at once.
	 */
	private boolean cameraReady = false;

	/** MP4录像时先保存一帧作为封面图片 */
	private boolean coverPending = true;

	/** Image path to be save */
	private String pictureSavePath;

	/** 水平翻转 */
	private boolean mirrored = false;

	private TakePictureListener takePictureListener;

	/**
	 * Forced false before API 18 by initialize and setEncodeMode; decides between the GL path and
	 * the preview-callback encoder path in almost every method.
	 */
	private boolean textureEncodeMode = true;

	/**
	 * Last ORIENTATION_* constant accepted by setCameraOrientation, not an angle.
	 */
	private int cameraOrientation = 0;

	/** 当前是否打开了前置摄像头 */
	private boolean useFrontCamera = false;

	/**
	 * One of SCREEN_FIT, SCREEN_STRETCH, SCREEN_FILL or SCREEN_CENTER; read by computeScale in
	 * texture mode and by onMeasure in normal mode.
	 */
	private int displayMode = 0;

	private long recordStartTime;

	/** 当前录像时间(毫秒) */
	private long recordDurationMs;

	/** 当前音视频时间差(毫秒) */
	private int avDiffMsec;

	/**
	 * Milliseconds between elapsed recording time and the encoded frame's timestamp, refreshed
	 * every tenth frame.
	 */
	private int latencyMsec;

	/** 当前视频帧率 */
	private double encodeFps;

	private long previewStartTime;

	/** 当前预览帧率 */
	private double previewFps;

	/**
	 * Last audio timestamp given to the encoder, in microseconds; updateStats compares it with
	 * video time to get avDiffMsec.
	 */
	private long lastAudioTimestamp;

	/** 已处理的预览帧 */
	private long previewFrameCount;

	/** 已处理的编码帧 */
	private long encodeFrameCount;

	/** 累计视频已写入字节 */
	private long videoBytesWritten;

	/**
	 * JPEG decoded by pictureCallback in texture mode; the next drawFrame filters it, saves it and
	 * recycles it.
	 */
	private Bitmap snapshotBitmap;

	/** 视频kb/s(avarage kbps) */
	private int videoKbps;

	/** time cost of each swapBuffers(since last stat) */
	private int avgSwapBuffersMsec;

	/**
	 * Moving average of swapBuffers time; copied into avgSwapBuffersMsec every tenth frame.
	 */
	private int drawAvgMsec;

	/**
	 * time cost writing frame(since last stat)
	 */
	private int avgWriteFrameMsec;

	/**
	 * Directory for face-item bundles that are not in the assets; replaced by setFaceDetection.
	 */
	private String bundleDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Set after fuOnDeviceLost in releaseResources so the next drawFrame destroys and reloads the
	 * sticker item.
	 */
	private static boolean faceItemsNeedReset;

	static final List<String> STICKER_ITEMS = Arrays.asList(
            "tiara", "item0208", "einstein", "YellowEar", "PrincessCrown", "Mood", "Deer",
            "BeagleDog", "item0501", "ColorCrown", "item0210", "HappyRabbi", "item0204",
            "hartshorn");
    /**
     * Filter names accepted by the beautification item; any other filterName makes drawFrame zero
     * the effect levels.
     */
    static final List<String> FILTER_NAMES = Arrays.asList(
            "nature", "delta", "electric", "slowlived", "tokyo",
            "warm");

	/**
	 * Frame counter passed to fuDualInputToTexture and incremented per rendered frame; reset to 0
	 * when the device context is lost.
	 */
	int frameIndex = 0;

	/**
	 * Slot 0 holds the sticker item and slot 1 the beautification item; all three are passed to
	 * fuDualInputToTexture and destroyed in surfaceDestroyed, and 0 means empty.
	 */
	int[] faceItemHandles = new int[3];

	String filterName = null;

	int currentItemIndex = -1;

	/**
	 * Latest preview callback buffer, given together with the OES texture to fuDualInputToTexture.
	 */
	byte[] lastPreviewFrame = null;

	String faceItemName = "";

	/**
	 * Set when the sticker name changes or items are reset, so drawFrame reloads slot 0.
	 */
	boolean faceItemChanged = false;

	boolean faceUnityEnabled = false;

	boolean faceUnityInitialized = false;

	/**
	 * Negative values mean unset; a non-negative value overrides the level chosen from the filter
	 * on every frame.
	 */
	public double m_faceunity_color_level = -1.0;

	public int m_faceunity_blur_level = -1;

	private double cheekThinningLevel = -1.0;

	private double eyeEnlargingLevel = -1.0;

	private double redLevel = -1.0;

	/**
	 * In texture mode the JPEG is decoded for drawFrame to pass through the current filter before
	 * saving; in normal mode the bytes are written unchanged on a background task.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			LogUtil.info(TAG, "Java: onPictureTaken() jpeg, size " + data.length);
			if (textureEncodeMode) {
				snapshotBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				LogUtil.info(TAG, String.format(Locale.US,
                        "picture bitmap info: %d x %d", snapshotBitmap.getWidth(),
                        snapshotBitmap.getHeight()));
			} else {
				new SavePictureTask().execute(new byte[][]{data});
			}
			// Camera.takePicture stops the preview, so it is restarted here or the view would
			// freeze.
			camera.startPreview();// 拍摄后继续预览

		}
	};

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {

			LogUtil.info(TAG, "Java: onShutter()");
		}
	};

	private Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			LogUtil.info(TAG, "Java: onPictureTaken() raw");
		}
	};

	/**
	 * In texture mode frames are used only for the RTC frame cap and as face-tracking input; in
	 * normal mode this callback is the encoder's video source.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (textureEncodeMode) {
				if (rtcConnected) {
					// limit frames to 15 fps while rtc is connected
					long elapsed = System.currentTimeMillis() - rtcStartTime;
					// Frames per second since the RTC connection: 20 frames after 1000 ms is 20
					// fps, above 15, so the frame is dropped. The first 15 frames always pass.
					// Returning the buffer first keeps the camera's callback queue from running
					// dry.
					double fps = (double) (rtcFrameCount * 1000L) / elapsed;
					if (rtcFrameCount > 15L && fps > 15.0) {
						camera.addCallbackBuffer(data);
						return;
					}
					rtcFrameCount++;
					updateStats();
				}
				if (faceUnityEnabled) {
					lastPreviewFrame = data;
				}
			} else {
				// limit frames to 15 fps
				long elapsed = System.currentTimeMillis() - previewStartTime;
				// Same 15 fps cap measured from preview start: 16 frames in 1000 ms gives 16 fps
				// and is dropped, which keeps the encoder near 15 fps.
				double fps = (double) (previewFrameCount * 1000L) / elapsed;
				if (previewFrameCount > 15L && fps > 15.0) {
					camera.addCallbackBuffer(data);
					return;
				}
				previewFrameCount++;
				// Preview fps is refreshed every tenth accepted frame.
				if (previewFrameCount % 10L == 0L) {
					previewFps = (double) (previewFrameCount * 1000L)
							/ (System.currentTimeMillis() - previewStartTime);
				}
				// stopRecording may clear videoLock meanwhile, so this frame keeps the lock it saw.
				Lock lock = videoLock;
				if (recording && !stopping && lock != null) {
					try {
						// Microseconds since recording start, the timestamp unit the encoder and
						// muxer receive.
						long timestamp = (System.currentTimeMillis() - recordStartTime) * 1000L;
						// Holding videoLock keeps closeVideoEncoder2 from closing the encoder
						// while addFrame runs.
						lock.lock();
						if (videoEncoder != null && !videoEncoder.addFrame(data, timestamp)) {
							LogUtil.error(TAG, "Java: failed to addFrame");
							eventHandler.sendMessage(eventHandler.obtainMessage(EventHandler.MSG_ERR_WRITE_VIDEO));
						}
					} finally {
						lock.unlock();
					}
					encodeFrameCount++;
					updateStats();
				}
			}
			// Every accepted buffer is given back so the camera can fill it again.
			camera.addCallbackBuffer(data);
		}
	};

	/**
	 * Stores the separate application context for toasts, dialogs, assets and settings while the
	 * view itself is built with the given context.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GLVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes,
                       Context applicationContext) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = applicationContext;
		initialize();
	}

	public GLVideoView(Context context, AttributeSet attrs, int defStyle, Context applicationContext) {
		super(context, attrs, defStyle);
		this.context = applicationContext;
		initialize();
	}

	public GLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public GLVideoView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	/**
	 * Leaving the window stops recording and preview and releases GL state.
	 */
	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		stop();
	}

	/**
	 * Texture mode needs API 18; below that normal mode is forced. The camera thread is started
	 * before its handler is built, because getLooper blocks until the looper is ready.
	 */
	private boolean initialize() {

		sdkVersion = android.os.Build.VERSION.SDK_INT;
		LogUtil.info(TAG, "android_platform version: " + sdkVersion);
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			textureEncodeMode = false; // texture encode mode needs api18
			LogUtil.info(TAG, "force use normal encode mode(android platform less than api18)");
		}
		LogUtil.info(TAG, String.format("encode mode: %s", textureEncodeMode ? "texture"
                : "normal"));

		cameraThread = new HandlerThread("CameraHandlerThread");
		cameraThread.start(); // thread loop
		cameraHandler = new ReceiverHandler(cameraThread.getLooper(), this);
		renderHandler = new EncoderHandler(this);
		eventHandler = new EventHandler(this);
		// Delayed one second so a real orientation can arrive first; see MSG_INIT_ORIENTATION.
		eventHandler.sendMessageDelayed(eventHandler.obtainMessage(EventHandler.MSG_INIT_ORIENTATION),
				1000);

		getHolder().addCallback(this);

		surfaceWidth = surfaceHeight = 0;
		// Landscape starts at 270 degrees, anything else at 0, so deviceOrientation is normally
		// known before the first camera setup.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceOrientation = 270;
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			deviceOrientation = 0;
		} else {
			deviceOrientation = 0;
		}

		appliedFilter = selectedFilter = FilterType.Normal;
		pendingFilterParams = null;
		filterParams = null;

		// Scale stays at 1 until surfaceChanged gives a surface size, because computeScale returns
		// null while any size is zero.
		setPreviewSize(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT);

		return true;
	}

	/**
	 * 开启摄像头预览功能。<br/>
	 * 摄像头参数设置成功后，SDK会回调CameraListener接口通知参数设置成功。
	 *
	 * @param frontCameraFacing
	 *            false: 后置摄像头( back-facing), true：前置摄像头 (front-facing)
	 * @see #setCameraListener(CameraListener)
	 */
	public void startPreview(boolean frontCameraFacing) {

		// Clears cameraReady because a new setup follows; it is set again in MSG_SET_PREVIEW_SIZE.
		useFrontCamera = frontCameraFacing;
		previewRequested = true;
		cameraReady = false;

		// If the manager reports no support, camera 0 is selected and the request falls back to
		// the back camera.
		if (useFrontCamera) {
			CameraManager cameraMgr = CameraManager.getInstance();
			if (!cameraMgr.isCameraSupported(true)) {
				useFrontCamera = false;
				cameraMgr.selectCamera(0);
				LogUtil.warn(TAG, "front-facing camera NOT suppported, force use back-facing");
			}
		}

		// Without a surface the setup is deferred; surfaceCreated sends it because
		// previewRequested is set.
		if (surfaceReady) {
			cameraHandler.sendMessage(cameraHandler.obtainMessage(ReceiverHandler.MSG_SETUP_CAMERA,
					previewWidth, previewHeight));
		}
	}

	/**
	 * 设置视频采集分辨率，采集分辨率会影响最终输出分辨率。
	 * <p/>
	 * 默认预览分辨率为640x480。
	 * <p/>
	 *
	 * @param width
	 *            preview width, e.g. 640
	 * @param height
	 *            preview height, e.g. 480
	 */
	public void setPreviewSize(int width, int height) {

		LogUtil.info(TAG, "Java: setPreviewSize: (" + width + " x " + height + ")");
		previewWidth = width;
		previewHeight = height;

		updateScale();
	}

	/**
	 * 设置视频静音采集，开启后，画面为摄像头采集，声音为静音。
	 * <p/>
	 * 默认为非静音视频采集。
	 *
	 * @param enabled
	 *            whether to set video mute
	 */
	public void setMute(boolean enabled) {

		muted = enabled;
		LogUtil.info(TAG, "setMute() " + (muted ? "ON" : "OFF"));
	}

	/**
	 * 启动Rtc视频通话。
	 * <p/>
	 * 默认不启用。
	 *
	 * @param enabled
	 *            whether to enable WebRTC
	 */
	public void setEnableWebrtc(boolean enabled) {

		webrtcEnabled = enabled;
		LogUtil.info(TAG, "setEnableWebrtc() " + (enabled ? "ON" : "OFF"));
	}

	/**
	 * 设置Rtc连接的回调接口。
	 *
	 * @param rtcVideoInterface OnRtcVideoInterface
	 */
	public void setRtcVideoInterface(OnRtcVideoInterface rtcVideoInterface) {

		// The preview EGL surface, which only texture mode has, is made current first, since the
		// remote renderer initializes GL objects in whatever context is current.
		this.rtcVideoInterface = rtcVideoInterface;
		if (this.rtcVideoInterface != null) {
			if (cameraReady) {
				notifyCameraParams();
			}
			if (surfaceReady && previewWindowSurface != null) {
				previewWindowSurface.makeCurrent();
				this.rtcVideoInterface.onRemoteRendererInit();
			}
		}
	}

	/**
	 * Rotation reported to RTC. Front cameras subtract device rotation and back cameras add it:
	 * camera 90 and device 270 give 180 for the front camera and 0 for the back camera.
	 */
	private void notifyCameraParams() {

		int orientation = CameraManager.getInstance().getCameraOrientation();
		if (useFrontCamera) {
			orientation = (orientation + (360 - deviceOrientation)) % 360;
		} else {
			orientation = (orientation + deviceOrientation) % 360;
		}
		rtcVideoInterface.OnCameraParams(previewWidth, previewHeight, orientation);
	}

	/**
	 * 是否包含前置摄像头硬件。
	 *
	 * @return true if support, false if not support
	 */
	public boolean supportFrontFacingCam() {

		CameraManager cameraMgr = CameraManager.getInstance();
		return cameraMgr.isCameraSupported(true);
	}

	/**
	 * 打开或关闭手电筒
	 *
	 * @param enabled
	 *            true to open torch, false to close.
	 */
	public void enableTorch(boolean enabled) {

		CameraManager cameraMgr = CameraManager.getInstance();
		cameraMgr.setTorch(enabled);
	}

	/**
	 * 手电筒是否开启
	 *
	 * @return true if torch is on, false if off
	 */
	public boolean isTorchOn() {

		CameraManager cameraMgr = CameraManager.getInstance();
		return cameraMgr.isTorchOn();
	}

	/**
	 * A change triggers a new camera setup only while previewRequested is set; otherwise the new
	 * angle waits for the next setup.
	 */
	private void setDeviceOrientation(int deviceOrientation) {

		if (this.deviceOrientation != deviceOrientation) {
			this.deviceOrientation = deviceOrientation;
			if (previewRequested) {
				LogUtil.info(TAG, "Java: orientation: " + this.deviceOrientation);
				cameraHandler.sendMessage(cameraHandler.obtainMessage(ReceiverHandler.MSG_SETUP_CAMERA,
						cameraWidth, cameraHeight));
			}
		}
	}

	/**
	 * 设置设备方向，用于计算摄像头采集的视频流需要的旋转角度。
	 *
	 * @param orientation ORIENTATION_LANDSCAPE_RIGHT, ORIENTATION_LANDSCAPE_LEFT or
	 *                    ORIENTATION_PORTRAIT
	 */
	public void setCameraOrientation(int orientation) {

		// Maps the public constants to degrees: portrait 0, landscape right 270, landscape left
		// 90. Unknown values return early and leave cameraOrientation unchanged.
		if (orientation != cameraOrientation) {
			switch (orientation) {
				case ORIENTATION_PORTRAIT :
					setDeviceOrientation(0);
					break;
				case ORIENTATION_LANDSCAPE_RIGHT :
					setDeviceOrientation(270);
					break;
				case ORIENTATION_LANDSCAPE_LEFT :
					setDeviceOrientation(90);
					break;
				default :
					return;
			}
			cameraOrientation = orientation;
		}
	}

	/**
	 * 设置水印图片，仅纹理编码模式有效。
	 * <p/>
	 * 水印图片和水印文字是互斥的。
	 *
	 * @param bitmap
	 *            waterMark Bitmap
	 * @param left
	 *            waterMark bitmap left position, in pixels
	 * @param top
	 *            waterMark bitmap top position, in pixels
	 * @param width
	 *            waterMark bitmap width, in pixels
	 * @param height
	 *            waterMark bitmap height, in pixels
	 *            <p/>
	 * @see #setText(String, int, int, int, int, int)
	 */
	public void setWatermark(Bitmap bitmap, int left, int top, int width, int height) {

		// Texture mode only; a bitmap replaces any text watermark. The GL texture is built by
		// drawFrame the first time it finds watermarkRenderer null.
		LogUtil.info(TAG, String.format(Locale.US,
                "Java: setWatermark left %d, top %d, %d x %d", left, top, width, height));
		if (!textureEncodeMode) {
			LogUtil.warn(TAG, "ONLY texture encode mode support watermark");
			return;
		}
		if (watermarkText != null) {
			watermarkText = null;
			LogUtil.warn(TAG, "watermark text is DISABLED because of bitmap is set");
		}

		watermarkBitmap = bitmap;
		watermarkLeft = left;
		watermarkTop = top;
		watermarkWidth = width;
		watermarkHeight = height;
	}

	/**
	 * 设置水印文字，仅纹理编码模式有效。
	 *
	 * @param text
	 *            watermark text
	 * @param textSize
	 *            font size, in pixels
	 * @param left
	 *            waterMark text left position, in pixels
	 * @param top
	 *            waterMark text top position, in pixels
	 * @param width
	 *            waterMark text width, in pixels
	 * @param height
	 *            waterMark text height, in pixels
	 *            <p/>
	 * @see #setWatermark(Bitmap, int, int, int, int)
	 */
	public void setText(String text, int textSize, int left, int top, int width, int height) {

		// Text and bitmap watermarks exclude each other; drawFrame renders the text into a texture
		// with loadTextTexture.
		LogUtil.info(TAG, String.format(Locale.US,
                "Java: setText %s, left %d, top %d, %d x %d", text, left, top, width, height));
		if (!textureEncodeMode) {
			LogUtil.warn(TAG, "ONLY texture encode mode support watermark text");
			return;
		}
		if (watermarkBitmap != null) {
			watermarkBitmap = null;
			LogUtil.warn(TAG, "watermark bitmap is DISABLED because of text");
		}

		watermarkText = text;
		this.textSize = textSize;
		watermarkLeft = left;
		watermarkTop = top;
		watermarkWidth = width;
		watermarkHeight = height;
	}

	/**
	 * 设置背景音乐播放器。
	 *
	 * @param vlcPlayer audio player control interface
	 */
	public void setAudioPlayer(AudioPlayerControlInterface vlcPlayer) {

		audioPlayerControl = vlcPlayer;
	}

	/**
	 * 提供回调接口，外部捕获音乐状态变化。
	 *
	 * @param callback OnAudioPlayerInterface
	 */
	public void setAudioPlayerCallback(OnAudioPlayerInterface callback) {

		audioPlayerCallback = callback;
	}

	/**
	 * Player PCM is buffered only while recording. If the block would pass the buffer end, the
	 * write position jumps back to the read position and unread music is dropped: write 440,000
	 * plus 4096 bytes reaches 441,000, so it flushes.
	 */
	@Override
	public void onPlayerPCM(byte[] samples, int len, int time) {

		if (recording && playerAudioBuffer != null) {
			audioLock.lock();
			try {
				if (playerWritePos + len >= AUDIO_PLAYER_BUFFER_SIZE) {
					playerWritePos = playerReadPos;
					LogUtil.warn(TAG, "audioplayer onPlayerPCM data overflow, do flush");
				}
				// Written and positioned under audioLock, because OnPCMData reads the same buffer
				// on the recorder thread.
				System.arraycopy(samples, 0, playerAudioBuffer, playerWritePos, len);
				playerWritePos += len;
				playerPositionMs = time;
			} finally {
				audioLock.unlock();
			}
			if (audioPlayerCallback != null) {
				audioPlayerCallback.onPlayerPCM(samples, len, time);
			}
		}
	}

	@Override
	public void onStart() {

		// A new song restarts at full volume regardless of the last setSongVolume.
		songVolume = 1.0f;

		// audioLock exists only between startRecording and stopRecording, so every lock use here
		// is null-guarded.
		if (audioLock != null) {
			audioLock.lock();
		}
		try {
			if (playerAudioBuffer == null) {
				playerAudioBuffer = new byte[AUDIO_PLAYER_BUFFER_SIZE];
			}
			// playerTimeOffset -1 makes OnPCMData re-align the music with the recorder timeline on
			// its next block.
			playerWritePos = playerReadPos = 0;
			playerTimeOffset = -1;
			playerActive = true;
		} finally {
			if (audioLock != null) {
				audioLock.unlock();
			}
		}

		if (audioPlayerCallback != null) {
			audioPlayerCallback.onStart();
		}
	}

	@Override
	public void onStop() {

		if (audioLock != null) {
			audioLock.lock();
		}
		try {
			// The buffer is zeroed and playerActive cleared, so OnPCMData stops mixing at once.
			if (playerAudioBuffer != null) {
				Arrays.fill(playerAudioBuffer, 0, AUDIO_PLAYER_BUFFER_SIZE, (byte) 0);
			}
			playerActive = false;
		} finally {
			if (audioLock != null) {
				audioLock.unlock();
			}
		}
		if (audioPlayerCallback != null) {
			audioPlayerCallback.onStop();
		}
	}

	@Override
	public void onComplete() {

		LogUtil.info(TAG, "audio player complete");
		// Stopping the player is posted to the main thread instead of being done on the player's
		// callback thread.
		eventHandler.sendMessage(eventHandler.obtainMessage(EventHandler.MSG_AUDIO_COMPLETE));
		if (audioPlayerCallback != null) {
			audioPlayerCallback.onComplete();
		}
	}

	@Override
	public void onEndofStream() {

		LogUtil.info(TAG, "audio player eof");
		if (audioLock != null) {
			audioLock.lock();
		}
		try {
			// Resets the music and the peer buffer positions and forces a new time alignment.
			playerTimeOffset = -1;
			playerPositionMs = peerAudioWritePos = peerAudioReadPos = playerWritePos = playerReadPos = 0;
		} finally {
			if (audioLock != null) {
				audioLock.unlock();
			}
		}
		if (audioPlayerCallback != null) {
			audioPlayerCallback.onEndofStream();
		}
	}

	/**
	 * 设置编码过程回调。
	 *
	 * @param listener EncoderListener
	 */
	public void setEncoderListener(EncoderListener listener) {

		encoderListener = listener;
	}

	/**
	 * 设置截图回调。
	 *
	 * @param path
	 *            待保存图片目录
	 * @param listener 截图回调接口
	 * @see #takePicture()
	 * @see TakePictureListener
	 */
	public void setTakePictureListener(String path, TakePictureListener listener) {

		pictureSavePath = path;
		takePictureListener = listener;
	}

	/**
	 * 设置摄像头回调。
	 *
	 * @param listener CameraListener
	 */
	public void setCameraListener(CameraListener listener) {

		cameraListener = listener;
	}

	private void resetPreviewStats() {

		previewFrameCount = 0;
		previewFps = 0.0;
		avgSwapBuffersMsec = drawAvgMsec = 0;
	}

	/**
	 * Clears encode counters and surfaceStartTime so the next first frame becomes the timestamp
	 * origin.
	 */
	private void resetEncodeStats() {

		videoBytesWritten = 0;
		encodeFrameCount = 0;
		avgWriteFrameMsec = avgSwapBuffersMsec = drawAvgMsec = avDiffMsec = latencyMsec = 0;
		lastAudioTimestamp = 0;
		encodeFps = 0.0;
		surfaceStartTime = 0;
	}

	/**
	 * whether the preview frame is rotated by 90 or 270 degrees on screen
	 */
	private boolean isSwappedOrientation() {
		// True when the frame appears rotated by 90 or 270 on screen: a camera at 90 with the
		// device at 0 swaps width and height, while a camera at 90 with the device at 90 does not.
		boolean swappedOrientation = false;
		int cameraOrientation = CameraManager.getInstance().getCameraOrientation();
		if (cameraOrientation == 0 || cameraOrientation == 180) {
			if (deviceOrientation == 90 || deviceOrientation == 270) {
				swappedOrientation = true;
			}
		} else if (deviceOrientation == 0 || deviceOrientation == 180) {
			swappedOrientation = true;
		}
		return swappedOrientation;
	}

	/**
	 * Only texture mode uses the scale factors; a null result from computeScale keeps the previous
	 * values.
	 */
	private void updateScale() {

		if (textureEncodeMode) {
			float[] scaleArray = computeScale(surfaceWidth, surfaceHeight);
			if (scaleArray != null) {
				surfaceScaleX = scaleArray[0];
				surfaceScaleY = scaleArray[1];
			}

			scaleArray = computeScale(encodeWidth, encodeHeight);
			if (scaleArray != null) {
				encodeScaleX = scaleArray[0];
				encodeScaleY = scaleArray[1];
			}
		}
	}

	/**
	 * Returns {scaleX, scaleY} for a target size, or null when any size is zero. It also writes
	 * frameWidth and frameHeight, which the watermark math in drawFrame reads.
	 */
	private float[] computeScale(int surfaceWidth, int surfaceHeight) {

		float[] result = null;
		float scaleX = 1.0f, scaleY = 1.0f;

		do {
			if (previewWidth == 0 || previewHeight == 0 || surfaceWidth == 0 || surfaceHeight == 0) {
				break;
			}
			if (isSwappedOrientation()) {
				frameWidth = previewHeight;
				frameHeight = previewWidth;
			} else {
				frameWidth = previewWidth;
				frameHeight = previewHeight;
			}

			// Ratio of the surface's aspect to the frame's aspect. A 480x640 frame on a 1080x1920
			// surface gives (640 × 1080) / (480 × 1920) = 0.75.
			final float incoming_aspect = (float) (frameHeight * surfaceWidth)
                    / (float) (frameWidth * surfaceHeight);
			switch (displayMode) {
				case SCREEN_STRETCH :
					// stretch mode, do nothing
					break;
				case SCREEN_FIT :
					// Fit shrinks one axis: with 0.75 the frame is relatively wider, so scaleY
					// becomes 0.75 and bars appear above and below.
					if (incoming_aspect > 1) {
						scaleX = 1.0f / incoming_aspect;
					} else if (incoming_aspect < 1) {
						scaleY = incoming_aspect;
					}
					break;
				case SCREEN_FILL :
					// Fill grows the other axis: with 0.75, scaleX becomes 1 / 0.75 ≈ 1.33 and the
					// sides are cropped.
					if (incoming_aspect > 1) {
						scaleY = incoming_aspect;
					} else if (incoming_aspect < 1) {
						scaleX = 1.0f / incoming_aspect;
					}
					break;
				case SCREEN_CENTER :
					// Center shows the frame at its pixel size: a 480-pixel-wide frame on a
					// 1080-pixel surface gives scaleX ≈ 0.44.
					scaleX = (float) frameWidth / surfaceWidth;
					scaleY = (float) frameHeight / surfaceHeight;
					break;
				default :
					break;
			}

			result = new float[]{scaleX, scaleY};
		} while (false);

		return result;
	}

	/**
	 * 返回当前显示模式
	 *
	 * @return 显示模式。 可能值为:
	 *         <ul>
	 *         <li>{@link #SCREEN_FIT}</li>
	 *         <li>{@link #SCREEN_FILL}</li>
	 *         <li>{@link #SCREEN_STRETCH}</li>
	 *         <li>{@link #SCREEN_CENTER}</li>
	 *         </ul>
	 */
	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * 设置预览显示模式。
	 *
	 * @param displayMode
	 *            view style, possible values:
	 *            <ul>
	 *            <li>{@link #SCREEN_FIT}</li>
	 *            <li>{@link #SCREEN_FILL}</li>
	 *            <li>{@link #SCREEN_STRETCH}</li>
	 *            <li>{@link #SCREEN_CENTER}</li>
	 *            </ul>
	 */
	public void setDisplayMode(int displayMode) {
		// Normal mode uses the new mode in onMeasure; texture mode picks it up at the next
		// updateScale call, made by surfaceChanged, setPreviewSize or computeEncodeSize.
		LogUtil.info(TAG, String.format("setDisplayerMode %d", displayMode));
		this.displayMode = displayMode;
		requestLayout();
	}

	/**
	 * 获取当前录制时间毫秒数。
	 * <p/>
	 *
	 * @return In millisecond. return 0 if not recording.
	 */
	public long getRecordDurationMsec() {
		return (recording) ? recordDurationMs : 0;
	}

	/**
	 * 获取音视频差异。
	 *
	 * @return Diff milliseconds between audio stream and video stream. return 0 if not recording.
	 */
	public int getAVDiffMsec() {
		return (recording) ? avDiffMsec : 0;
	}

	/**
	 * 获取本地预览帧率。
	 *
	 * @return FPS, frame counts per second.
	 */
	public double getPreviewFps() {
		return previewFps;
	}

	/**
	 * 获取编码帧率。
	 *
	 * @return encoding FPS, return 0 if not recording.
	 */
	public double getEncodeFps() {
		return (recording) ? encodeFps : 0;
	}

	/**
	 * 获取预览帧数。
	 *
	 * @return preview frame count
	 */
	public long getPreviewFrameCount() {
		return previewFrameCount;
	}

	/**
	 * 获取编码帧数。
	 *
	 * @return frame counts since {@link #startRecording(RecordConfig)}, return 0 if not recording.
	 */
	public long getEncodeFrameCount() {
		return (recording) ? encodeFrameCount : 0;
	}

	/**
	 * 获取平均编码写帧耗时
	 *
	 * @return In millisecond, the average time of writing a video frame, return 0 if
	 *         not recording.
	 */
	public int getAvgWriteFrameMsec() {
		return (recording) ? avgWriteFrameMsec : 0;
	}

	/**
	 * 获取平均上屏时间。
	 *
	 * @return In millisecond, the average time of "SwapBuffers", return 0 if not in texture
	 *         encode mode.
	 */
	public int getAvgSwapBuffersMsec() {
		return textureEncodeMode ? avgSwapBuffersMsec : 0;
	}

	/**
	 * 获取视频延迟。
	 *
	 * @return Milliseconds
	 */
	public int getLatencyMsec() {
		return (recording) ? latencyMsec : 0;
	}

	/**
	 * 获取视频码率。
	 * <p/>
	 * This function return video bitrate in Kbps(average).
	 *
	 * @return average Kbps
	 */
	public int getVideoKbps() {
		return (recording) ? videoKbps : 0;
	}

	/**
	 * 获取总码率。
	 * <p/>
	 * This function return total bitrate in Kbps.
	 *
	 * @return total bitrate Kbps
	 */
	public int getTotalKbps() {
		// The total comes from the native muxer and is 0 when no muxer is open, as in raw .h264
		// output.
		return (recording && muxer != null) ? muxer.nativeGetBitrate() : 0;
	}

	/**
	 * 获取缓冲区队列中音视频数据。
	 *
	 * @return muxer internal buffer size in byte.
	 */
	public int getBufferingSize() {
		return (recording && muxer != null) ? muxer.nativeGetBufferingSize() : 0;
	}

	/**
	 * 获取摄像头采集宽度。
	 *
	 * @return preview width
	 */
	public int getPreviewWidth() {
		return previewWidth;
	}

	/**
	 * 获取摄像头采集高度。
	 *
	 * @return preview height
	 */
	public int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * 设置编码模式(texture or normal)。
	 *
	 * @param textureMode
	 *            是否使用纹理编码模式。
	 *            <ul>
	 *            <li>true: texture mode</li>
	 *            <li>false: normal mode</li>
	 *            </ul>
	 * @note 仅支持系统SDK版本为JELLY_BEAN_MR2或更高时使用纹理编码模式。
	 */
	public void setEncodeMode(boolean textureMode) {
		// Texture mode is refused below API 18. The visibility toggle and a setup with the last
		// camera size follow a change.
		if (textureMode != textureEncodeMode) {
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2 && textureMode) {
				LogUtil.warn(TAG, "android OS less then api18 not support texture encode");
				return;
			}

			textureEncodeMode = textureMode;
			Toast.makeText(context,
					"设置编码模式为 " + (textureEncodeMode ? "纹理编码" : "普通编码"),
					Toast.LENGTH_SHORT).show();

			// restart
			setVisibility(View.INVISIBLE);
			setVisibility(View.VISIBLE);
			cameraHandler.sendMessage(cameraHandler.obtainMessage(
					ReceiverHandler.MSG_SETUP_CAMERA, cameraWidth, cameraHeight));
		}
	}

	/**
	 * 获取当前是否纹理编码模式。
	 *
	 * @return true for Texture mode, false for Normal mode
	 * @see #setEncodeMode(boolean)
	 */
	public boolean isTextureEncode() {

		return textureEncodeMode;
	}

	/**
	 * 设置麦克风音量大小。
	 *
	 * @param volume
	 *            麦克风音量
	 *            <ul>
	 *            <li>范围：0~1之间的浮点值</li>
	 *            <li>默认值：1</li>
	 *            </ul>
	 */
	public void setMicVolume(float volume) {
		// Values outside [0, 1] are ignored without notice; OnPCMData multiplies microphone
		// samples by 1.4 × micVolume.
		if (volume >= 0 && volume <= 1) {
			micVolume = volume;
		}
	}

	/**
	 * 获取麦克风音量大小。
	 *
	 * @return 麦克风音量
	 * @see #setMicVolume(float)
	 */
	public float getMicVolume() {
		return micVolume;
	}

	/**
	 * 获取背景音乐音量大小。
	 *
	 * @return current volume，in [0, 1.0]
	 * @see #setSongVolume(float)
	 */
	public float getSongVolume() {
		return songVolume;
	}

	/**
	 * 设置背景音乐音量。
	 *
	 * @param volume
	 *            音量
	 *            <ul>
	 *            <li>范围：0~1之间的浮点值</li>
	 *            <li>默认值：1</li>
	 *            </ul>
	 */
	public void setSongVolume(float volume) {
		// Values outside [0, 1] are ignored; a valid value also goes to the player and scales
		// music samples in OnPCMData.
		if (volume >= 0 && volume <= 1) {
			songVolume = volume;
			if (audioPlayerControl != null) {
				audioPlayerControl.setVolume(volume);
			}
		}
	}

	/**
	 * Only records the request; drawFrame builds the program on the thread that owns the EGL
	 * context.
	 */
	private void applyFilter(FilterType type, float... arg) {

		selectedFilter = type;
		pendingFilterParams = arg;

		StringBuffer log = new StringBuffer();
		log.append("Java: filter will change to: ");
		log.append(selectedFilter.getName());
		if (pendingFilterParams != null && pendingFilterParams.length > 0) {
			log.append(" , params: ");
			for (int i = 0; i < arg.length; i++) {
				if (i > 0) {
					log.append(", ");
				}
				log.append(arg[i]);
			}
		}
		LogUtil.info(TAG, log.toString());
	}

	/**
	 * 截取摄像头图像。
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void takePicture() {

		// The result reaches pictureCallback; a listener and path must be set with
		// setTakePictureListener for the image to be saved.
		CameraManager.getInstance().takePicture(shutterCallback, null, pictureCallback);
	}

	/**
	 * Effects start on the next drawFrame, which also runs fuSetup the first time.
	 */
	public void setFaceDetection(boolean enabled, String bundleDirName) {
		faceUnityEnabled = enabled;
		bundleDir = bundleDirName;
	}

	/**
	 * True when a valid filter name or any level of at least 0 is set; then drawFrame creates the
	 * beautification item once.
	 */
	private boolean hasFaceEffects() {
		return (!TextUtils.isEmpty(filterName) && FILTER_NAMES.contains(filterName))
                || cheekThinningLevel >= 0 || eyeEnlargingLevel >= 0 || m_faceunity_color_level >= 0
                || m_faceunity_blur_level >= 0 || redLevel >= 0;
	}

	/**
	 * Reads the bundle from the assets under fu/ with a .bundle suffix; returns null for an empty
	 * name or when opening fails.
	 */
	private byte[] loadAssetBundle(String bundleName) {
		byte[] data = null;
		if (!TextUtils.isEmpty(bundleName)) {
			InputStream is = null;
			try {
				is = context.getAssets().open("fu/" + bundleName + ".bundle");
				// Reads the whole stream; a read failure inside readStreamFully yields null.
				data = readStreamFully(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return data;
	}

	/**
	 * Fallback for sticker items not in the assets: the plain name under bundleDir, without a
	 * suffix. Returns null when the file is missing.
	 */
	private byte[] loadSdcardBundle(String bundleName) {
		byte[] data = null;
		if (!TextUtils.isEmpty(bundleName)) {
			InputStream is = null;
			try {
				is = new FileInputStream(bundleDir + "/" + bundleName);
				data = readStreamFully(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return data;
	}

	/**
	 * Copies in 16 KiB chunks until read returns -1; returns null if a read throws.
	 */
	private static byte[] readStreamFully(InputStream is) {
		ByteArrayOutputStream bos = null;
		byte[] data = null;
		try {
			bos = new ByteArrayOutputStream();
			byte bytes[] = new byte[1024 * 16];
			int bytesRead;
			while ((bytesRead = is.read(bytes)) >= 0) {
				bos.write(bytes, 0, bytesRead);
			}
			data = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	public void setFaceItemName(String itemName) {
		// Null-safe comparison; only a real change sets faceItemChanged, so the same name does not
		// reload the sticker.
		if (itemName == null ? faceItemName != null
                : !itemName.equals(faceItemName)) {
			this.faceItemName = itemName;
			faceItemChanged = true;
		}
	}

	/**
	 * Takes effect on the next frame; a name outside FILTER_NAMES makes drawFrame zero every
	 * effect level.
	 */
	public void setFilterItem(String item) {
		this.filterName = item;
	}

	/**
	 * Negative values leave the level to the filter branch in drawFrame; values of at least 0
	 * override it each frame.
	 */
	public void setCheekThinningLevel(double value) {
		this.cheekThinningLevel = value;
	}

	public void setEyeEnlargingLevel(double value) {
		this.eyeEnlargingLevel = value;
	}

	public void setRedLevel(double value) {
		this.redLevel = value;
	}

	public void setFuColorLevel(double fuColorLevel) {
		this.m_faceunity_color_level = fuColorLevel;
	}

	public void setFuBlurLevel(int fuBlurLevel) {
		this.m_faceunity_blur_level = fuBlurLevel;
	}


	/**
	 * 设置画面水平镜像
	 *
	 * @param mirrored whether to mirror the encoded picture
	 */
	public void setMirror(boolean mirrored) {
		// drawFrame reads this for the encoded image only: the front camera is flipped
		// horizontally unless mirrored, and the back camera is flipped only when mirrored.
		this.mirrored = mirrored;
	}

	/**
	 * 返回画面是否水平镜像
	 *
	 * @return true if mirrored
	 */
	public boolean isMirror() {
		return this.mirrored;
	}

	/**
	 * 设置滤镜。
	 *
	 * @param type
	 *            filter type, possible Values:
	 *            <ul>
	 *            <li>{@link FilterType#Normal}</li>
	 *            <li>{@link FilterType#BeautyFaceWu}</li>
	 *            <li>{@link FilterType#BilateralBlur}</li>
	 *            <li>{@link FilterType#FaceUnity}</li>
	 *            </ul>
	 */
	public void setFilter(FilterType type) {
		// filterParams is created only when null, so the first non-Normal choice fixes the values
		// later choices reuse: picking BilateralBlur first gives {6, 3}, and a later BeautyFaceWu
		// keeps {6, 3}.
		switch (type) {
			case Normal :
				applyFilter(FilterType.Normal, filterParams);
				break;
			case BilateralBlur :
				if (filterParams == null) {
					filterParams = new float[2];
					filterParams[0] = 6;
					filterParams[1] = 3;
				}
				applyFilter(FilterType.BilateralBlur, filterParams);
				break;
			case BeautyFaceWu :
				if (filterParams == null) {
					filterParams = new float[2];
					filterParams[0] = 1;
					filterParams[1] = 3;
				}
				applyFilter(FilterType.BeautyFaceWu, filterParams);
				break;
			case FaceUnity :
				if (filterParams == null) {
					filterParams = new float[2];
					filterParams[0] = 0;
					filterParams[1] = 0;
				}
				applyFilter(FilterType.FaceUnity, filterParams);
				break;
			default :
				applyFilter(FilterType.Normal, filterParams);
				break;
		}
	}

	/**
	 * 在普通滤镜和美颜滤镜之间切换。<b>推荐使用{@link #isBeautify()}和 {@link #setFilter(FilterType)}代替此API。</b>
	 *
	 * @note 仅在纹理编码模式下有效。
	 */
	@Deprecated
	public void switchFilter() {

		// Decides from appliedFilter, the program drawn last, so several calls before the next
		// frame all see the same state.
		if (textureEncodeMode) {
			LogUtil.info(TAG, "Java: switchFilter()");
			if (appliedFilter == FilterType.FaceUnity) {
				applyFilter(FilterType.FaceUnity, filterParams);
			// Otherwise toggles between BeautyFaceWu and Normal; BeautyFaceWu gets {1, 3} when no
			// parameters exist yet.
			} else if (appliedFilter == FilterType.BeautyFaceWu) {
				applyFilter(FilterType.Normal, filterParams);
			} else {
				if (filterParams == null) {
					filterParams = new float[2];
					filterParams[0] = 1;
					filterParams[1] = 3;
				}
				applyFilter(FilterType.BeautyFaceWu, filterParams);
			}
		}
	}

	/**
	 * 是否是美颜模式。
	 *
	 * @return 开启美颜模式或高效美颜模式，返回true。
	 * @see #isHighQualityBeautify()
	 */
	public boolean isBeautify() {
		return textureEncodeMode
                && (selectedFilter == FilterType.BeautyFaceWu || selectedFilter == FilterType.BilateralBlur);
	}

	/**
	 * 是否是高效美颜模式。
	 *
	 * @return true if {@link FilterType#BeautyFaceWu} is selected
	 * @see #isBeautify()
	 */
	public boolean isHighQualityBeautify() {
		return textureEncodeMode && (selectedFilter == FilterType.BeautyFaceWu);
	}

	/**
	 * 设置美颜程度。
	 *
	 * @param strength
	 *            number in [0.01, 1], default is 0.3
	 * @see #isBeautify()
	 */
	public void setBeautify(float strength) {

		// Ignored unless a beauty filter is selected and the value differs; the comparison uses
		// the raw value, and clamping to [0.01, 1] follows.
		if (isBeautify() && strength != beautifyLevel) {
			if (strength < 0.01f) {
				strength = 0.01f;
			} else if (strength > 1.0f) {
				strength = 1.0f;
			}

			beautifyLevel = strength;

			// A new array per call forces drawFrame to rebuild the program. At level 0.3
			// BeautyFaceWu gets {6, 1 + 4 × 0.3 = 2.2} and BilateralBlur gets {6, 10 × 0.3 = 3}.
			float[] param = new float[2];
			if (FilterType.BeautyFaceWu == selectedFilter) {
				param[0] = 6f;
				param[1] = 1f + 4f * beautifyLevel;
			} else {
				param[0] = 6f;
				param[1] = 0 + 10f * beautifyLevel;
			}
			applyFilter(selectedFilter, param);
		}
	}

	/**
	 * 获取美颜程度。
	 *
	 * @return number in (0, 1.0]
	 * @see #setBeautify(float)
	 */
	public float getBeautifyValue() {
		return beautifyLevel;
	}

	/**
	 * 显示手机支持的视频采集尺寸。
	 */
	public void selectPreviewSize() {
		// The dialog is built from the camera thread's handleMessage; a choice sends a new
		// MSG_SETUP_CAMERA.
		cameraHandler.sendEmptyMessage(ReceiverHandler.MSG_SHOW_SIZE_DIALOG);
	}

	/**
	 * 切换前置摄像头
	 * <p/>
	 * switch between front-facing and back-facing camera
	 */
	public void switchCamera() {
		// Ignored when the manager reports no front-camera support; otherwise the camera is set up
		// again with the last requested size.
		if (supportFrontFacingCam()) {
			useFrontCamera = !useFrontCamera;
			cameraHandler.sendMessage(cameraHandler.obtainMessage(ReceiverHandler.MSG_SETUP_CAMERA,
					cameraWidth, cameraHeight));
		}
	}

	/**
	 * 是否前置摄像头
	 *
	 * @return true front-facing camera, false back-facing camera
	 */
	public boolean isUsingFrontCamera() {
		return useFrontCamera;
	}

	/**
	 * 开始录像。
	 *
	 * @param config RecordConfig settings for recording
	 * @see RecordConfig
	 */
	public boolean startRecording(RecordConfig config) {
		// Returns true at once; success arrives as onConnected and failures through onError.
		LogUtil.info(TAG, "startRecording(): " + config.toString());

		recordConfig = config;

		// New locks per session; stopRecording sets them to null, and several audio paths depend
		// on them existing.
		videoLock = new ReentrantLock();
		audioLock = new ReentrantLock();

		// correct config if needed
		do {
			// Below API 18 the system encoders are replaced by x264 and fdk-aac.
			if ((sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) && (!recordConfig.useX264 || !recordConfig.useFdkAac)) {
				recordConfig.useX264 = true;
				recordConfig.useFdkAac = true;
				LogUtil.warn(TAG, "force use x264,fdk-aac because platform is less than JELLY_BEAN_MR2(18): "
						+ sdkVersion);
			}
		} while (false);

		// Opening the muxer can wait up to 1.5 s for eglCore, so it runs on a worker thread;
		// MSG_RECORD_START moves the rest to the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// clear stats
				resetEncodeStats();
				// The encode size is cleared before computeEncodeSize recomputes it from
				// recordConfig and the preview size.
				encodeWidth = encodeHeight = 0;

				// image size
				updateDisplayOrientation();
				computeEncodeSize();

				// A .h264 suffix selects raw stream output, written through rawOutputStream
				// instead of FFMuxer.
				muxerOutput = (!recordConfig.outputPath.endsWith(".h264"));
				if (!muxerOutput) {
					try {
						if (rawWriteBuffer == null) {
							rawWriteBuffer = new byte[1024 * 1024];
						}
						rawOutputStream = new FileOutputStream(recordConfig.outputPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						if (eventHandler != null) {
							eventHandler.sendEmptyMessage(EventHandler.MSG_ERR_INIT_MUXER);
						}
						return;
					}
				} else if (!openMuxer()) {
					// Muxer failure ends the attempt before any encoder is opened.
					if (eventHandler != null) {
						eventHandler.sendEmptyMessage(EventHandler.MSG_ERR_INIT_MUXER);
					}
					return;
				}
				// the encoders are opened on the main thread
				if (eventHandler != null) {
					// Encoders open on the main thread once the muxer or raw file is ready.
					eventHandler.sendEmptyMessage(EventHandler.MSG_RECORD_START);
				}
			}
		}).start();
		return true;
	}

	/**
	 * 停止录像，关闭录像文件。
	 *
	 * @see #startRecording(RecordConfig)
	 */
	public void stopRecording() {
		LogUtil.info(TAG, "Java: stopRecording()");
		if (recording) {

			// Marks the stop so callbacks that still see recording true leave the encoders alone.
			stopping = true;

			// The recorder stops first so no new PCM arrives; then each encoder closes under its
			// lock, and the muxer is closed last after both streams stop writing.
			closeAudioRecorder2();
			closeVideoEncoder2();
			closeAudioEncoder2();
			closeMuxer();

			// Setting the locks to null after the closes means audio paths that check audioLock
			// know recording is over.
			videoLock = audioLock = null;

			recording = false;
			stopping = false;

			// The next .mp4 recording saves a new cover image from its first frame.
			coverPending = true;
			LogUtil.info(TAG, "Java: stopRecord() done!");
		}
	}

	/**
	 * 是否正处于录像状态。
	 *
	 * @return true: recording, false: not recording
	 */
	public boolean isRecording() {
		return recording;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Texture mode lets the view fill its layout size and scales inside GL; only normal mode
		// sizes the view to the video.
		if (textureEncodeMode) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int videoWidth = previewWidth;
		int videoHeight = previewHeight;

		// Width and height swap when the frame is shown rotated by 90 or 270 degrees.
		if (isSwappedOrientation()) {
			videoWidth = previewHeight;
			videoHeight = previewWidth;
		}
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);

		if (videoWidth > 0 && videoHeight > 0) {
			switch (displayMode) {
				case SCREEN_FIT : {
					// Fit: a 480x640 video in 1080x1920 compares 480 × 1920 = 921,600 with 1080 ×
					// 640 = 691,200. The video is wider, so the height becomes 1080 × 640 / 480 =
					// 1440.
					if (videoWidth * height > width * videoHeight) {
						// video is too wide, reduce the height
						height = width * videoHeight / videoWidth;
					} else if (videoWidth * height < width * videoHeight) {
						// video is too tall, reduce the width
						width = height * videoWidth / videoHeight;
					}
					break;
				}
				case SCREEN_STRETCH :
					break;
				case SCREEN_FILL : {
					// Fill does the opposite and grows the other side, so the view can be larger
					// than its spec and be cropped by the parent.
					if (videoWidth * height > width * videoHeight) {
						// video is too wide, expand the width
						width = height * videoWidth / videoHeight;
					} else if (videoWidth * height < width * videoHeight) {
						// video is too tall, expand the height
						height = width * videoHeight / videoWidth;
					}
					break;
				}
				case SCREEN_CENTER : {
					// Center uses the video's pixel size regardless of the spec.
					width = videoWidth;
					height = videoHeight;
					break;
				}
				default :
					break;
			}
		}
		super.setMeasuredDimension(width, height);
	}

	/**
	 * Called when the surface is destroyed. Normal-mode recording stops because its preview needs
	 * the holder; texture-mode recording continues through the previewOnly path.
	 */
	void releaseResources() {
		if (context != null) {
			// The current facing is saved in settings.
			Util.writeSettingsBoolean(context, "use_front_camera",
					CameraManager.getInstance().isFrontCamera());
		}
		// The face library loses its GL state with the surface, so items are marked for reload and
		// the frame counter restarts.
		if (faceUnityEnabled) {
			faceunity.fuOnDeviceLost();
			faceItemsNeedReset = true;
			frameIndex = 0;
		}
		if (recording && !textureEncodeMode) {
			stopRecording();
		}

		if (previewWindowSurface != null) {
			previewWindowSurface.makeCurrent();
			previewWindowSurface.release();
			previewWindowSurface = null;
		}

		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	/**
	 * 停止录像及摄像头预览
	 */
	public void stop() {

		// Recording is stopped before the camera and GL objects it draws from are released.
		if (recording) {
			stopRecording();
		}

		// Listeners are dropped first so nothing reports back during teardown.
		setEncoderListener(null);
		setCameraListener(null);

		CameraManager.getInstance().release();

		// Pending camera, event and draw messages are removed so none run against released
		// objects.
		if (cameraHandler != null) {
			cameraHandler.removeCallbacksAndMessages(null);
		}

		if (eventHandler != null) {
			eventHandler.removeCallbacksAndMessages(null);
		}

		if (renderHandler != null) {
			renderHandler.removeCallbacksAndMessages(null);
		}

		if (watermarkRenderer != null) {
			watermarkRenderer.release(true);
			watermarkRenderer = null;
		}

		// GL objects are released before the EGL context they belong to.
		releaseGlResources();

		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}
		previewRequested = false;
	}

	/**
	 * 释放资源。
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onDestroy() {
		// stop() releases camera and GL state; the camera thread and handlers are then torn down,
		// and the context is set to null last.
		LogUtil.info(TAG, "onDestroy()");
		stop();

		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}

		if (cameraThread != null && !cameraThread.isInterrupted()) {
			try {
				cameraThread.quit();
				cameraThread.interrupt();
				cameraThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cameraHandler != null) {
			cameraHandler.removeCallbacksAndMessages(null);
			cameraHandler = null;
		}
		if (eventHandler != null) {
			eventHandler.removeCallbacksAndMessages(null);
			eventHandler = null;
		}
		if (renderHandler != null) {
			renderHandler.removeCallbacksAndMessages(null);
			renderHandler = null;
		}

		context = null;
	}

	/**
	 * Same rule as notifyCameraParams: front camera (camera + 360 - device) % 360, back camera
	 * (camera + device) % 360. Used for the muxer rotate tag and the x264 rotate option.
	 */
	private void updateDisplayOrientation() {
		int cameraOrientation = CameraManager.getInstance().getCameraOrientation();
		if (useFrontCamera) {
			displayOrientation = (cameraOrientation + (360 - deviceOrientation)) % 360;
		} else {
			displayOrientation = (cameraOrientation + deviceOrientation) % 360;
		}
		LogUtil.info(TAG, "Java: mDisplayOrientation: " + displayOrientation);
	}

	/**
	 * computes encodeWidth and encodeHeight from recordConfig and the preview size
	 */
	private void computeEncodeSize() {
		// Texture mode takes the configured size and orients it: a 1280x720 config with portrait
		// set becomes 720x1280, and a 720x1280 landscape config becomes 1280x720.
		if (textureEncodeMode) {
			encodeWidth = recordConfig.width;
			encodeHeight = recordConfig.height;

			if (recordConfig.portrait) {
				// require portrait width & height
				if (encodeWidth > encodeHeight) {
					encodeWidth = recordConfig.height;
					encodeHeight = recordConfig.width;
				}
			} else {
				// require landscape width & height
				if (encodeWidth < encodeHeight) {
					encodeWidth = recordConfig.height;
					encodeHeight = recordConfig.width;
				}
			}
		} else {
			// Normal mode encodes the preview size, swapped only when x264 rotates in the encoder
			// and the frame is shown rotated.
			encodeWidth = previewWidth;
			encodeHeight = previewHeight;
			if (recordConfig.useX264 && recordConfig.rotateInEncoder && isSwappedOrientation()) {
				encodeWidth = previewHeight;
				encodeHeight = previewWidth;
			}
		}
		// Recomputed so encodeScaleX/Y match the new encode size.
		updateScale();
		LogUtil.info(TAG, String.format("mEncWidth %d, mEncHeight %d", encodeWidth, encodeHeight));
	}

	private boolean openMuxer() {
		boolean result = false;

		do {
			// The muxer is kept even on failure, and closeMuxer releases it when recording stops.
			muxer = new FFMuxer();
			if (!muxer.nativeOpen(recordConfig.outputPath)) {
				LogUtil.error(TAG, "failed to open muxer");
				break;
			}

			// The encode size must be known before the video track is added.
			computeEncodeSize();
			videoTrack = muxer.nativeAddVideo(encodeWidth, encodeHeight,
                    recordConfig.frameRate, recordConfig.bitrate);
			if (videoTrack < 0) {
				LogUtil.error(TAG, "failed to add video stream");
				break;
			}
			// Normal mode without encoder rotation stores the display rotation as a rotate tag
			// instead, so players rotate on playback.
			if (!textureEncodeMode && !recordConfig.rotateInEncoder && displayOrientation != 0
					&& !muxer.nativeSetMetaData(videoTrack, "rotate", String.valueOf(displayOrientation))) {
				break;
			}

			if (recordConfig.hasAudio) {
				audioTrack = muxer.nativeAddAudio(AUDIO_SAMPLE_RATE, AUDIO_CHANNELS, AUDIO_BITRATE);
				if (audioTrack < 0) {
					break;
				}
			}

			// Waiting for mEglCore
			if (textureEncodeMode) {
				// Texture encoding draws with eglCore, which setupGlSurface creates on the main
				// thread; up to three waits of 500 ms are tried.
				for (int i = 3; i > 0 && eglCore == null; --i) {
					try {
						Thread.sleep(EGL_WAIT_MSEC);
						LogUtil.info(TAG, "mEglCore is null, waiting...");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (eglCore == null) {
					LogUtil.error(TAG, "mEglCore is null");
					break;
				}
			}
			result = true;
		} while (false);

		return result;
	}

	private boolean openSoftwareEncoder() {
		VideoEncoder.VideoCodecType type;
		String params = null;

		// x264 gets a rotate option in degrees; the system encoder gets the bitrate as a string
		// option.
		if (recordConfig.useX264) {
			type = VideoEncoder.VideoCodecType.X264;
			if (recordConfig.rotateInEncoder) {
				params = String.format("rotate=%d", displayOrientation);
			}
		} else {
			type = VideoEncoder.VideoCodecType.SYSTEM;
			params = "bitrate=" + recordConfig.bitrate;
		}

		videoEncoder = new VideoEncoder(context, type);
		videoEncoder.setEncoderOption(params);
		videoEncoder.setOnDataListener(this);

		// 0 for NV21 preview frames, 1 otherwise
		int pixelFormat = CameraManager.getInstance().getParameters().getPreviewFormat() != ImageFormat.NV21 ? 1 : 0;
		// Normal mode encodes preview buffers at the encode size computed from the preview.
		return videoEncoder.open(encodeWidth, encodeHeight, pixelFormat, recordConfig.frameRate,
				recordConfig.bitrate);
	}

	private boolean openTextureEncoder() {
		try {
			// SurfaceRecorder reports output through renderHandler on the main thread.
			surfaceRecorder = new SurfaceRecorder(encodeWidth, encodeHeight, recordConfig.bitrate,
                    recordConfig.frameRate, renderHandler);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The encoder's input surface is wrapped in the same EGL context, so drawFrame can draw
		// one texture to both screen and encoder.
		recordWindowSurface = new EglWindowSurface(eglCore, surfaceRecorder.getInputSurface(), true);

		return true;
	}

	private boolean openAudioEncoder(boolean needAdts) {
		boolean result;

		boolean useFdkAac = recordConfig.useFdkAac;
		// The system AAC encoder is avoided below API 16.
		if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN && !useFdkAac) {
			LogUtil.warn(TAG, "force use fdk-aac because platform is less than JELLY_BEAN(16): "
					+ sdkVersion);
			useFdkAac = true;
		}
		AudioEncoder.AudioCodecType audioType = useFdkAac ? AudioEncoder.AudioCodecType.FDK_AAC
                : AudioEncoder.AudioCodecType.SYSTEM;
		audioEncoder = new AudioEncoder(context, audioType);
		audioEncoder.setOnDataListener(this);
		result = audioEncoder.open(AUDIO_SAMPLE_RATE, AUDIO_CHANNELS, AUDIO_BITRATE, needAdts);

		return result;
	}

	/**
	 * Both RTC buffers hold AUDIO_BUFFER_SIZE bytes, one second of 44.1 kHz mono 16-bit PCM
	 * (44,100 × 2).
	 */
	private boolean startAudioRecorder() {
		boolean result = false;
		// audio stream
		audioRecordBuffer = new byte[AUDIO_BUFFER_SIZE];
		audioWritePos = audioReadPos = 0;
		audioRecordStopping = false;

		peerAudioBuffer = new byte[AUDIO_BUFFER_SIZE];
		peerAudioWritePos = peerAudioReadPos = 0;

		if (audioRecorder == null) {
			audioRecorder = new AudioRecorder();
			audioRecorder.setListener(this);
		}

		// Microphone capture at the muxer's audio rate and channel count; start runs only if open
		// succeeded.
		result = audioRecorder.open(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
                AUDIO_CHANNELS, 0);
		if (!result) {
			LogUtil.error(TAG, "failed to open audio recorder");
		} else {
			result = audioRecorder.start();
		}

		return result;
	}

	private void closeMuxer() {
		if (muxer != null) {
			muxer.nativeClose();
			muxer = null;
		}

		// Raw mode has no muxer; its file stream is closed here instead.
		if (rawOutputStream != null) {
			try {
				rawOutputStream.close();
				rawOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeAudioRecorder2() {
		LogUtil.info(TAG, "Java: closeAudioRecorder()");

		// Set before stopping the recorder so onGetLocalPCM stops waiting for PCM.
		audioRecordStopping = true;
		if (audioRecorder != null) {
			audioRecorder.stop();
			audioRecorder = null;
		}
	}

	private void closeAudioEncoder2() {
		LogUtil.info(TAG, "Java: closeAudioEncoder()");

		// audioLock keeps OnPCMData from using the encoder while it closes; the listener is
		// removed first so no output arrives mid-close.
		audioLock.lock();
		try {
			if (audioEncoder != null) {
				audioEncoder.setOnDataListener(null);
				audioEncoder.close();
				audioEncoder = null;
			}
		} finally {
			audioLock.unlock();
		}

		latmHeader = null;
	}

	private void closeVideoEncoder2() {
		LogUtil.info(TAG, "Java: closeVideoEncoder()");

		// videoLock keeps the preview callback from adding frames while the encoder closes; both
		// the callback encoder and the surface encoder, with its EGL window surface, are released
		// here.
		videoLock.lock();
		try {
			if (videoEncoder != null) {
				videoEncoder.setOnDataListener(null);
				videoEncoder.close();
				videoEncoder = null;
			}
			if (recordWindowSurface != null) {
				recordWindowSurface.release();
				recordWindowSurface = null;
			}
			if (surfaceRecorder != null) {
				surfaceRecorder.release();
				surfaceRecorder = null;
			}
		} finally {
			videoLock.unlock();
		}

		// Cleared so the next session stores its own parameter sets and OnAudioData waits for them
		// again.
		spsPps = null;
		LogUtil.info(TAG, "Java: video encoder closed");
	}

	/**
	 * Each object is made current before it is released so GL deletions happen in its own context;
	 * the camera texture's listener is removed so no draw is queued afterwards.
	 */
	private void releaseGlResources() {
		if (screenRenderer != null) {
			screenRenderer.makeCurrent();
			screenRenderer.release();
			screenRenderer = null;
		}

		if (previewWindowSurface != null) {
			previewWindowSurface.makeCurrent();
			previewWindowSurface.release();
			previewWindowSurface = null;
		}

		if (cameraTexture != null) {
			cameraTexture.setOnFrameAvailableListener(null);
			cameraTexture.release();
			cameraTexture = null;
		}

		if (filterRenderer != null) {
			filterRenderer.release(true);
			filterRenderer = null;
		}
		oesTextureId = 0;
	}

	/**
	 * Any offscreen renderer from a surface loss is dropped, since the window surface is back.
	 */
	private void setupGlSurface(Surface surface) {
		if (screenRenderer != null) {
			screenRenderer.makeCurrent();
			screenRenderer.release();
			screenRenderer = null;
		}

		// One EGL context is kept for the view's life and reused when the surface is recreated.
		if (eglCore == null) {
			eglCore = new EglCore(null, 1);
		}

		if (previewWindowSurface == null) {
			previewWindowSurface = new EglWindowSurface(eglCore, surface, false);
		}
		previewWindowSurface.makeCurrent();

		// The renderer, the OES texture and the camera SurfaceTexture are built once per GL
		// lifetime; a recreated surface reuses them.
		if (filterRenderer == null) {
			filterRenderer = new FilterRenderer(VideoFilter.createExternalProgram(
                    appliedFilter, context));
			oesTextureId = filterRenderer.createTexture();
			cameraTexture = new SurfaceTexture(oesTextureId);
		}
		// Registered again every time because releaseGlResources removes the listener.
		cameraTexture.setOnFrameAvailableListener(this);
		Matrix.setIdentityM(textureMatrix, 0);
	}

	private void showPreviewSizeDialog() {
		final List sizes = CameraSizeUtil
                .getSupportedPreviewSizes(CameraManager.getInstance().getParameters());

		List<String> sizeStrings = new ArrayList<String>();
		int i = 0, selectedIndex = -1;
		for (Object item : sizes) {
			Camera.Size size = (Camera.Size) item;
			sizeStrings.add(String.format("%d x %d", size.width, size.height));
			// Preselects the list entry that matches the last requested camera size; -1 selects
			// none.
			if (cameraWidth == size.width && cameraHeight == size.height) {
				selectedIndex = i;
			}
			i++;
		}
		final String items[] = sizeStrings.toArray(new String[sizeStrings.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("选择摄像头分辨率").setSingleChoiceItems(items, selectedIndex,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "选择分辨率 " + items[which], Toast.LENGTH_SHORT)
                                .show();
                        // The chosen size is sent as a new camera setup, which picks the closest
                        // supported preview size.
                        Camera.Size size = (Camera.Size) sizes.get(which);
                        cameraHandler.sendMessage(cameraHandler.obtainMessage(
                                ReceiverHandler.MSG_SETUP_CAMERA, size.width, size.height));
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Draws the camera frame to the screen and, while recording, to the encoder surface
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void drawFrame() {

		// Cleared by the frame-rate control so a surplus frame is shown but not encoded.
		boolean need_encode = true;

		do {
			// Frames queued before stop() released EGL are ignored.
			if (eglCore == null) {
				LogUtil.debug(TAG, "Skipping drawFrame after shutdown");
				break;
			}

			// The raw camera texture is drawn unless face effects replace it with the library's
			// output texture.
			int textureId = oesTextureId;

			if (previewWindowSurface != null) {
				previewWindowSurface.makeCurrent();
				// Filter changes are applied here because building a program needs the current EGL
				// context; the swap-time averages restart since the new program costs differently.
				if (selectedFilter != appliedFilter || pendingFilterParams != filterParams) {
					filterRenderer.changeProgram(VideoFilter.createExternalProgram(
							selectedFilter, context, pendingFilterParams));
					appliedFilter = selectedFilter;
					filterParams = pendingFilterParams;
					avgSwapBuffersMsec = 0;
					drawAvgMsec = 0;
					LogUtil.info(TAG, "filter changed to: " + appliedFilter.getName());
				}

				// Latches the newest camera frame into the OES texture and fetches its transform,
				// which is valid only after the latch.
				cameraTexture.updateTexImage(); // update cameraTexture to display surface
				cameraTexture.getTransformMatrix(textureMatrix);

				// The face library is set up once, lazily, on the drawing thread with a current
				// context.
				if(faceUnityEnabled && !faceUnityInitialized){
					faceunity.fuSetup(loadAssetBundle("v3"),null, authpack.A());
					faceunity.fuSetMaxFaces(4);
					faceUnityInitialized = true;
				}

				// The watermark texture is created once, from the bitmap if one is set, otherwise
				// from the text.
				if ((null != watermarkBitmap || watermarkText != null) && null == watermarkRenderer) {
					watermarkRenderer = new FilterRenderer(VideoFilter.create2dProgram(
                            FilterType.Normal, context));
					if (watermarkBitmap != null) {
						watermarkTexture = watermarkRenderer.loadBitmapTexture(watermarkBitmap);
					} else {
						watermarkTexture = watermarkRenderer.loadTextTexture(watermarkText, textSize);
					}
					Matrix.setIdentityM(watermarkMatrix, 0);
				}

				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

				// blend the watermark over the frame
				if (watermarkRenderer != null) {
					// Alpha blending lets the watermark's transparent parts show the frame; it is
					// enabled before any drawing in this context.
					GLES20.glEnable(GLES20.GL_BLEND);
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				}

				if(faceUnityEnabled){
					// A changed sticker or a lost device context destroys the current item and
					// marks it for reload.
					if((faceItemHandles[0]!=0&&faceItemChanged)||faceItemsNeedReset){
						faceunity.fuDestroyItem(faceItemHandles[0]);
						faceItemHandles[0] = 0;
						faceItemsNeedReset=false;
						faceItemChanged = true;
					}
					// Assets are tried first, then bundleDir; a name found in neither leaves the
					// slot empty, and the flag is cleared either way.
					if(faceItemHandles[0] == 0&&faceItemChanged){
						byte[] item = loadAssetBundle(faceItemName);
						if(item==null)
							item = loadSdcardBundle(faceItemName);
						if(item!=null)
							faceItemHandles[0] = faceunity.fuCreateItemFromPackage(item);
						faceItemChanged = false;
					}
					if(faceItemHandles[0] != 0)
						faceunity.fuItemSetParam(faceItemHandles[0],"isAndroid",1.0);

					// The beautification item is created once, on the first frame that needs any
					// effect.
					if(hasFaceEffects()&&faceItemHandles[1]==0){
						faceItemHandles[1] = faceunity.fuCreateItemFromPackage(loadAssetBundle(BEAUTIFICATION_BUNDLE_NAME));
					}
					if(lastPreviewFrame!=null){
						if(faceItemHandles[1]!=0) {
							// A valid filter gets fixed levels; otherwise the first filter is kept
							// with every level at 0. Non-negative levels from the setters then
							// override either branch.
							if(FILTER_NAMES.contains(filterName)){
								faceunity.fuItemSetParam(faceItemHandles[1], "filter_name", filterName);
								faceunity.fuItemSetParam(faceItemHandles[1], "blur_level", 5.0);
								faceunity.fuItemSetParam(faceItemHandles[1], "color_level", 1.0);
								faceunity.fuItemSetParam(faceItemHandles[1], "cheek_thinning", DEFAULT_CHEEK_THINNING);
								faceunity.fuItemSetParam(faceItemHandles[1], "eye_enlarging", DEFAULT_EYE_ENLARGING);
								faceunity.fuItemSetParam(faceItemHandles[1], "red_level", DEFAULT_RED_LEVEL);
							}else{
								// no filter selected: keep the first filter and zero all effect levels
								faceunity.fuItemSetParam(faceItemHandles[1], "filter_name", FILTER_NAMES.get(0));
								faceunity.fuItemSetParam(faceItemHandles[1], "blur_level", 0.0);
								faceunity.fuItemSetParam(faceItemHandles[1], "color_level", 0.0);
								faceunity.fuItemSetParam(faceItemHandles[1], "cheek_thinning", 0.0);
								faceunity.fuItemSetParam(faceItemHandles[1], "eye_enlarging", 0.0);
								faceunity.fuItemSetParam(faceItemHandles[1], "red_level", 0.0);
							}
							if(m_faceunity_blur_level>=0){
								faceunity.fuItemSetParam(faceItemHandles[1], "blur_level", m_faceunity_blur_level);
							}
							if(m_faceunity_color_level>=0){
								faceunity.fuItemSetParam(faceItemHandles[1], "color_level", m_faceunity_color_level);
							}
							if(cheekThinningLevel>=0){
								faceunity.fuItemSetParam(faceItemHandles[1], "cheek_thinning", cheekThinningLevel);
							}
							if(eyeEnlargingLevel >= 0){
								faceunity.fuItemSetParam(faceItemHandles[1], "eye_enlarging", eyeEnlargingLevel);
							}
							if(redLevel>=0){
								faceunity.fuItemSetParam(faceItemHandles[1], "red_level", redLevel);
							}
						}
						// The library reads both the preview bytes and the OES texture and returns
						// the texture to draw instead.
						textureId = faceunity.fuDualInputToTexture(lastPreviewFrame, oesTextureId, 1, previewWidth, previewHeight, frameIndex++, faceItemHandles);
					}else{
						textureId = oesTextureId;
					}

				}
				// Screen pass: the surface size and the preview texture size go to the program,
				// and the fit scale is applied around the center.
				filterRenderer.getProgram().setViewSize(surfaceWidth, surfaceHeight);
				filterRenderer.getProgram().setTextureSize(previewWidth, previewHeight);
				filterRenderer.resetTransform();
				filterRenderer.scale(surfaceScaleX, surfaceScaleY);
				setViewport(surfaceWidth, surfaceHeight);
				filterRenderer.drawFrame(textureId, textureMatrix);

				// The RTC remote video is drawn over the local frame at full-surface scale.
				if (rtcConnected && rtcVideoInterface != null) {
					rtcVideoInterface.OnRemoteRendererDraw(surfaceWidth, surfaceHeight, 1.0f, 1.0f);
				}

				// Invert watermark Y. Y is down-top in GLES20
				if (watermarkRenderer != null) {
					// Places the watermark in normalized coordinates from frame pixels. A 96x64
					// mark at (0, 0) on a 480x640 frame with scale 1 gives scaleX 0.2 and scaleY
					// 0.1, left -0.8 and top 0.9, putting the quad in the top-left corner; the
					// negative Y scale flips the rows.
					float scaleX = (float) watermarkWidth / frameWidth * surfaceScaleX, scaleY = (float) watermarkHeight
                            / frameHeight * surfaceScaleY;
					float left = -(surfaceScaleX - scaleX) + watermarkLeft * 2.0f
                            * surfaceScaleX / frameWidth, top = surfaceScaleY - scaleY
                            - watermarkTop * 2.0f * surfaceScaleY / frameHeight;
					watermarkRenderer.resetTransform();
					watermarkRenderer.translate(left, top);
					watermarkRenderer.scale(scaleX, -scaleY);
					watermarkRenderer.drawFrame(watermarkTexture, watermarkMatrix);
				}

				long beginMsec = System.currentTimeMillis();
				previewWindowSurface.swapBuffers();
				int timeSpent = (int) (System.currentTimeMillis() - beginMsec);
				// Swap time is averaged here only when not recording; while recording the
				// encoder-surface swap updates it.
				if (!recording) {
					drawAvgMsec = (timeSpent + drawAvgMsec * 4) / 5;
					if (previewFrameCount % 10 == 0) {
						avgSwapBuffersMsec = drawAvgMsec;
					}
				}

				// Preview fps is refreshed every tenth frame from frames since preview start.
				++previewFrameCount;
				if (previewFrameCount % 10 == 0) {
					previewFps = (double) (previewFrameCount * 1000L)
                            / (System.currentTimeMillis() - previewStartTime);
				}

				// snapshot: render the taken picture through the current filter and save it
				if (snapshotBitmap != null) {
					// Snapshot pass: the picture is drawn through the selected filter into an
					// offscreen framebuffer of the picture's size.
					FrameBuffer frameBuffer = new FrameBuffer();
					int snapshotWidth = snapshotBitmap.getWidth(), snapshotHeight = snapshotBitmap
                            .getHeight();

					int snapShotTexture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D,
                            snapshotBitmap);

					int frameTextureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D,
                            GLES20.GL_RGBA, null, snapshotWidth, snapshotHeight);
					frameBuffer.attachTexture(frameTextureId);

					IntBuffer buffer = IntBuffer.allocate(snapshotWidth * snapshotHeight);
					// A 2D-texture program is needed because the picture is a normal texture, not
					// the camera's OES texture; the external program is restored afterwards for
					// camera frames.
					filterRenderer.changeProgram(VideoFilter.create2dProgram(
                            selectedFilter, context, pendingFilterParams));
					filterRenderer.getProgram().setViewSize(snapshotWidth, snapshotHeight);
					filterRenderer.getProgram().setTextureSize(snapshotWidth, snapshotHeight);
					filterRenderer.getProgram().setFrameBuffer(frameBuffer.getId());
					filterRenderer.getProgram().setRenderToFrameBuffer(true);
					filterRenderer.resetTransform();
					filterRenderer.scale(1.f, 1.f);

					setViewport(snapshotWidth, snapshotHeight);

					filterRenderer.drawFrame(snapShotTexture, watermarkMatrix);

					filterRenderer.getProgram().setFrameBuffer(0);
					filterRenderer.getProgram().setRenderToFrameBuffer(false);
					filterRenderer.changeProgram(VideoFilter.createExternalProgram(
                            selectedFilter, context, pendingFilterParams));
					// Reads RGBA bytes into an int buffer of width × height, which
					// copyPixelsFromBuffer places in the ARGB_8888 bitmap.
					GLES20.glReadPixels(0, 0, snapshotWidth, snapshotHeight, GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE, buffer);

					final Bitmap bitmap = Bitmap.createBitmap(snapshotWidth, snapshotHeight,
                            Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(buffer);
					LogUtil.info(TAG, String.format(Locale.US,
                            "Java: bitmap info %d x %d", bitmap.getWidth(), bitmap.getHeight()));
					frameBuffer.release();
					GLES20.glDeleteTextures(2, new int[]{snapShotTexture, frameTextureId}, 0);

					// The filtered picture is saved as a JPEG named by the current time under
					// pictureSavePath, then reported with its path.
					if (takePictureListener != null) {
						String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                                .format(new Date());
						String picutreName = pictureSavePath + "/" + dateTime + "_hid.jpg";
						BitmapSaver.save(bitmap, picutreName);
						bitmap.recycle();
						takePictureListener.takePictureOK(picutreName);
					}
					snapshotBitmap.recycle();
					snapshotBitmap = null;
				}
			}

			if (!recording || stopping) {
				// Without a screen and without recording, camera frames are still latched
				// offscreen; a SurfaceTexture does not signal new frames until the last one has
				// been consumed.
				if (previewOnly) {
					if (eglCore != null) {
						if (screenRenderer == null) {
							screenRenderer = new ScreenRenderer(eglCore, surfaceWidth,
                                    surfaceHeight);
						}
						screenRenderer.makeCurrent();

						cameraTexture.updateTexImage(); // keep consuming camera frames
						cameraTexture.getTransformMatrix(textureMatrix);
					}
				}
				break;
			}

			// frame-rate control
			if (encodeFrameCount > recordConfig.frameRate) {
				// Caps encoding at the configured rate once more frames than the rate have been
				// encoded: 40 frames in 2000 ms at 15 fps is 20 fps, too fast.
				long encodeElapsedMsec = System.currentTimeMillis() - recordStartTime;
				if (((double) (encodeFrameCount * 1000)) / encodeElapsedMsec > recordConfig.frameRate) {
					// With a screen the frame is still shown but not encoded; offscreen there is
					// nothing to show, so the thread sleeps until the expected time instead.
					if (previewWindowSurface != null) {
						// drop this frame
						need_encode = false;
					} else {
						// Expected time of this frame minus elapsed time: 40 × 1000 / 15 - 2000 ≈
						// 666 ms, above the 5 ms threshold, so it sleeps.
						int sleepTime = (int) (encodeFrameCount * 1000 / recordConfig.frameRate - encodeElapsedMsec);
						if (sleepTime > FRAME_SKIP_THRESHOLD) {
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			if (need_encode) {
				// For .mp4 output the first frame is drawn once, upside down relative to the
				// normal path, and saved as a .jpg next to the file. It is neither swapped to the
				// encoder nor counted.
				if (coverPending && recordConfig.outputPath.endsWith(".mp4")) {

					recordWindowSurface.makeCurrent();

					// the texture must be updated before cameraTexture.getTimestamp() is valid
					if (null == previewWindowSurface) {
						// Offscreen nothing has latched the frame yet, and getTimestamp is only
						// valid after updateTexImage.
						cameraTexture.updateTexImage();
						cameraTexture.getTransformMatrix(textureMatrix);
					}

					// The first frame's timestamp becomes time zero for all presentation times.
					if (surfaceStartTime == 0) {
						surfaceStartTime = cameraTexture.getTimestamp();
						LogUtil.info(TAG, "Java: mSurfaceTextureStartTime set to "
                                + surfaceStartTime);
					}

					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

					filterRenderer.getProgram().setViewSize(encodeWidth, encodeHeight);
					filterRenderer.getProgram().setTextureSize(previewWidth, previewHeight);
					filterRenderer.resetTransform();
					// Front camera frames are flipped horizontally unless mirrored and back camera
					// frames only when mirrored; the vertical -1 applies only to the cover image.
					if (mirrored)
						filterRenderer.scale(useFrontCamera ? 1.0f : -1f, -1f);
					else
						filterRenderer.scale(useFrontCamera ? -1.0f : 1.0f, -1f);

					filterRenderer.scale(encodeScaleX, encodeScaleY);

					setViewport(encodeWidth, encodeHeight);

					filterRenderer.drawFrame(oesTextureId, textureMatrix);

					coverPending = false; // call only once

					// The cover path is the output path with .mp4 replaced by .jpg; a failed save
					// is only logged.
					String coverImagePath = recordConfig.outputPath.replace(".mp4", ".jpg");
					File file = new File(coverImagePath);
					try {
						recordWindowSurface.saveFrame(file);
					} catch (Exception e) {
						LogUtil.error(TAG, e.toString());
					}

				} else {

					// Normal encode pass: same texture, drawn at the encode size with the encode
					// scale factors.
					recordWindowSurface.makeCurrent();

					// the texture must be updated before cameraTexture.getTimestamp() is valid
					if (null == previewWindowSurface) {
						cameraTexture.updateTexImage();
						cameraTexture.getTransformMatrix(textureMatrix);
					}

					if (surfaceStartTime == 0) {
						surfaceStartTime = cameraTexture.getTimestamp();
						LogUtil.info(TAG, "Java: mSurfaceTextureStartTime set to " + surfaceStartTime);
					}

					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

					filterRenderer.getProgram().setViewSize(encodeWidth, encodeHeight);
					filterRenderer.getProgram().setTextureSize(previewWidth, previewHeight);
					filterRenderer.resetTransform();
					if (mirrored)
						filterRenderer.scale(useFrontCamera ? 1.0f : -1f, 1f);
					else
						filterRenderer.scale(useFrontCamera ? -1.0f : 1.0f, 1f);

					filterRenderer.scale(encodeScaleX, encodeScaleY);

					setViewport(encodeWidth, encodeHeight);

					filterRenderer.drawFrame(oesTextureId, textureMatrix);

					// send the encoded picture to webrtc as a YUV frame
					if (rtcConnected && rtcVideoInterface != null) {
						try {
							// The encoded picture is read back as RGBA; every fourth byte, the
							// alpha, is set to 255 so the bitmap copy gives opaque pixels.
							ByteBuffer buffer = recordWindowSurface.readPixels();
							int width = recordWindowSurface.getWidth();
							int height = recordWindowSurface.getHeight();
							byte[] array = buffer.array();
							int stride = width * 4;
							for (int i = 0; i < height; i++) {
								for (int j = 0; j < width; j++) {
									array[i * stride + j * 4 + 3] = (byte) 0xff;
								}
							}
							Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							bitmap.copyPixelsFromBuffer(buffer);

							int[] argb = new int[width * height];
							bitmap.getPixels(argb, 0, width, 0, 0, width, height);

							// YUV 4:2:0 needs width × height bytes of luma plus half that for
							// chroma: 640 × 480 gives 460,800 bytes.
							byte[] yuv = new byte[width * height * 3 / 2];
							argbToYuv420(yuv, argb, width, height);

							// The frame goes to RTC with a rotation argument of 180.
							rtcVideoInterface.OnPreviewFrame(yuv, width, height, 180);
							bitmap.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						}
						rtcVideoInterface.OnRemoteRendererDraw(encodeWidth, encodeHeight, 1.0f, 1.0f);
					}

					if (watermarkRenderer != null) {
						// Same watermark placement as on screen but without the surface scale,
						// because the encoder image is the frame itself.
						float scaleX = (float) watermarkWidth / frameWidth, scaleY = (float) watermarkHeight
                                / frameHeight;
						float left = -(1 - scaleX) + watermarkLeft * 2.0f / frameWidth, top = 1
                                - scaleY - watermarkTop * 2.0f / frameHeight;
						watermarkRenderer.resetTransform();
						watermarkRenderer.translate(left, top);
						watermarkRenderer.scale(scaleX, -scaleY);
						watermarkRenderer.drawFrame(watermarkTexture, watermarkMatrix);
					}

					// Pending encoder output is drained before the next frame is submitted.
					surfaceRecorder.drainEncoder();

					// Presentation time in nanoseconds relative to the first encoded frame.
					recordWindowSurface.setPresentationTime(cameraTexture.getTimestamp() - surfaceStartTime);

					long beginMsec = System.currentTimeMillis();
					recordWindowSurface.swapBuffers();
					drawAvgMsec = ((int) (System.currentTimeMillis() - beginMsec) + drawAvgMsec * 4) / 5;
					
					// Counted only after the frame was swapped to the encoder; the cover frame and
					// dropped frames do not count.
					++encodeFrameCount;
				}
			}
			// Stats are refreshed on every path that reaches this point, including dropped frames.
			updateStats();
		} while (false); // end of do-while

	}

	/**
	 * converts ARGB pixels to YUV420 semi-planar (Y plane followed by interleaved V/U)
	 */
	private static void argbToYuv420(byte[] yuv, int[] argb, int width, int height) {
		// Writes the luma plane first, then interleaved V and U bytes starting at width × height.
		int index = 0;
		int yIndex = 0;
		int uvIndex = width * height;

		int a, r, g, b;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// The alpha byte is read but not used by the conversion.
				a = (argb[index] & 0xff000000) >> 24;
				r = (argb[index] & 0xff0000) >> 16;
				g = (argb[index] & 0xff00) >> 8;
				b = argb[index] & 0xff;
				index++;

				// Integer BT.601 limited-range coefficients: white (255, 255, 255) gives Y =
				// ((56,100 + 128) >> 8) + 16 = 235 and U = V = 128.
				int y = Math.max(0, Math.min(((r * 66 + g * 129 + b * 25 + 128) >> 8) + 16, 255));
				int u = Math.max(0, Math.min(((r * -38 - g * 74 + b * 112 + 128) >> 8) + 128, 255));
				int v = Math.max(0, Math.min(((r * 112 - g * 94 - b * 18 + 128) >> 8) + 128, 255));

				yuv[yIndex++] = (byte) y;
				// One chroma pair per 2x2 block, taken from its top-left pixel, V before U.
				if (j % 2 == 0 && i % 2 == 0) {
					yuv[uvIndex++] = (byte) v;
					yuv[uvIndex++] = (byte) u;
				}
			}
		}
	}

	/**
	 * The viewport is set only for filters that report needing it.
	 */
	private void setViewport(int width, int height) {
		if (appliedFilter.needsViewport()) {
			GLES20.glViewport(0, 0, width, height);
		}
	}

	// for debug, flash screen
	private static void drawDebugFlash(long counter, int width, int height) {
		// Cycles the clear color red, green, blue by counter modulo 3.
		switch ((int) counter % 3) {
			case 0 :
				GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
				break;
			case 1 :
				GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
				break;
			case 2 :
				GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);
				break;
			default :
				break;
		}
		// A small square, width/32 by height/32, moves across the width once every 100 counts and
		// only it is cleared, thanks to the scissor test.
		int xpos = (int) (width * ((counter % 100) / 100.0f));
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(xpos, 0, width / 32, height / 32);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	/**
	 * Shared by both encode paths; duration is refreshed every call, the other figures every tenth
	 * frame.
	 */
	private void updateStats() {

		recordDurationMs = System.currentTimeMillis() - recordStartTime;
		if (encodeFrameCount % 10 == 0) {
			long pts = recordDurationMs * 1000;

			if (lastAudioTimestamp > 0) {
				// Video time in microseconds minus the last audio timestamp, reported in
				// milliseconds.
				avDiffMsec = (int) ((pts - lastAudioTimestamp) / 1000);
			}
			encodeFps = ((double) (encodeFrameCount * 1000)) / recordDurationMs;
			// Warns every 75 frames while fps is below 7: 150 frames in 25,000 ms is 6 fps, so
			// onInfo gets RECORD_INFO_ENCODE_TOO_SLOW with 6.
			if (encodeFps < 7.0 && encodeFrameCount > 75 && (encodeFrameCount % 75 == 0)) {
				LogUtil.warn(TAG,
                        String.format(Locale.US, "encode fps too low: %.2f", encodeFps));
				if (encoderListener != null) {
					encoderListener.onInfo(this, RECORD_INFO_ENCODE_TOO_SLOW, (int) encodeFps);
				}
			}

			// The screen-swap figure is refreshed from the running average at the same cadence.
			avgSwapBuffersMsec = drawAvgMsec;
		}
	}

	private void writeRawFrame(byte[] buf, int offset, int length) {
		try {
			int rem = 0;

			// prepend SPS/PPS to IDR frames
			if (!recordConfig.useX264) {
				// With a system encoder, frames whose fifth byte has NAL type 5, an IDR frame in
				// H.264 after a 4-byte start code, get the stored SPS/PPS prepended so the raw
				// stream can be decoded from any keyframe.
				if ((buf[offset + 4] & 0x1f) == 5) {
					if (spsPps != null) {
						System.arraycopy(spsPps, 0, rawWriteBuffer, rem, spsPps.length);
						rem += spsPps.length;
						LogUtil.info(TAG, "Java: AVCNaluType.IDR add sps_pps");
					}
				}
			}

			System.arraycopy(buf, offset, rawWriteBuffer, rem, length);
			rem += length;
			// With writeLengthPrefix each record starts with its total length, prefix bytes
			// included, as given by Util.IntToByte.
			if (writeLengthPrefix) {
				byte[] lenB = Util.IntToByte(rem);
				rawOutputStream.write(lenB);
			}
			rawOutputStream.write(rawWriteBuffer, 0, rem);
			rawBytesWritten += rem;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Called on whatever thread the SurfaceTexture uses; drawing is posted to the main thread,
		// where the EGL context is used.
		if (renderHandler != null)
			renderHandler.sendEmptyMessage(EncoderHandler.MSG_DRAW_FRAME);
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs on cameraThread; the steps chain by posting the next message to the same handler.
		switch (msg.what) {
			case ReceiverHandler.MSG_SETUP_CAMERA : {
				int width = msg.arg1, height = msg.arg2;
				LogUtil.info(TAG,
                        String.format(Locale.US, "Java: SETUP_CAMERA %d x %d, cam_facing %s",
                                width, height, (useFrontCamera ? "front-facing" : "back-facing")));

				// The requested size is stored so later re-setups reuse it.
				if (cameraWidth != width) {
					cameraWidth = width;
				}

				if (cameraHeight != height) {
					cameraHeight = height;
				}

				CameraManager cameraMgr = CameraManager.getInstance();
				// Both operands are evaluated, but the result equals &&: only a front-camera
				// request without support falls back.
				if (!cameraMgr.isCameraSupported(useFrontCamera) & useFrontCamera) {
					useFrontCamera = false;
					LogUtil.warn(TAG, "NOT support front-facing camera, force use back-facing camera");
				}
				cameraMgr.selectCamera(useFrontCamera ? 1 : 0);

				// Camera setup needs the device angle; while unknown it waits for
				// MSG_INIT_ORIENTATION to set portrait and retry.
				if (deviceOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
					if (cameraMgr.setupCamera(getContext().getApplicationContext(),
                            width, height, deviceOrientation)) {
						cameraHandler.sendMessage(cameraHandler.obtainMessage(
								ReceiverHandler.MSG_SET_PREVIEW_SIZE, width, height));
					} else {
						LogUtil.error(TAG, "failed to setupCamera");
						if (cameraListener != null) {
							// Listener and view are captured so the failure callback runs on the
							// main thread even if the field changes later.
							final CameraListener listener = cameraListener;
							final GLVideoView view = GLVideoView.this;
							eventHandler.post(new Runnable() {

								@Override
								public void run() {
									listener.onCameraOpenFailed(view, useFrontCamera,
                                            CAMERA_ERROR_FAIL_TO_OPEN);
								}
							});
						}
					}
                    // A new camera invalidates the face library's tracking and items; the handles
                    // are zeroed so drawFrame recreates them.
                    if(faceUnityEnabled) {
						faceunity.fuOnDeviceLost();
						faceunity.fuOnCameraChange();
						faceItemHandles[0] = 0;
						faceItemHandles[1] = 0;
						faceItemHandles[2] = 0;
						faceItemChanged = true;
					}
				} else {
					LogUtil.info(TAG, "mOrientation is ORIENTATION_UNKNOWN, waiting");
				}
				break;
			}
			case ReceiverHandler.MSG_START_PREVIEW : {
				CameraManager cameraMgr = CameraManager.getInstance();
				// The preview callback is registered before preview starts so the first frame is
				// not missed.
				cameraMgr.setPreviewCallback(previewCallback, 5);

				if (textureEncodeMode) {
					cameraMgr.startTexturePreview(cameraTexture);
				} else {
					cameraMgr.startHolderPreview(getHolder());
				}

				// A restarted preview may change the display angle; normal-mode x264 recording
				// gets the new rotate option at once.
				updateDisplayOrientation();
				if (recording && !textureEncodeMode && recordConfig.useX264 && recordConfig.rotateInEncoder) {
					String params = String.format("rotate=%d", displayOrientation);
					videoEncoder.setEncoderOption(params);
				}

				// Preview stats restart with each preview start.
				resetPreviewStats();
				previewStartTime = System.currentTimeMillis();
				if (faceUnityEnabled) {
					faceunity.fuOnDeviceLost();
					faceunity.fuOnCameraChange();
				}

				// onCameraOpen reaches the main thread with whether this was the first open since
				// creation.
				if (cameraListener != null) {
					final CameraListener listener = cameraListener;
					final GLVideoView view = GLVideoView.this;
					final boolean firstTime = firstCameraOpen;
					eventHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onCameraOpen(view, useFrontCamera, firstTime);
						}
					});
				}
				firstCameraOpen = false;
				break;
			}
			case ReceiverHandler.MSG_SET_PREVIEW_SIZE : {
				int width = msg.arg1;
				int height = msg.arg2;
				CameraManager mgr = CameraManager.getInstance();
				// The requested size is matched to a size the camera supports; null means no
				// usable size.
				Camera.Size size = CameraSizeUtil.findPreviewSize(
                        mgr.getParameters(), width, height);
				if (size != null) {
					LogUtil.info(TAG, String.format(Locale.US, "Java: previewSize %d x %d",
                            size.width, size.height));
					// A different size changes the scale factors, and a normal-mode encoder is
					// restarted, since its frame size is fixed at open.
					if (size.width != previewWidth || size.height != previewHeight) {
						setPreviewSize(size.width, size.height);
						if (videoEncoder != null) {
							LogUtil.info(TAG,
                                    String.format(Locale.US, "preview size change. restarting..."));
							stopRecording();
							startRecording(recordConfig);
						}
					}

					if (rtcVideoInterface != null) {
						notifyCameraParams();
					}

					// Camera fps-range support is remembered in settings; after one failure later
					// setups skip the fps range.
					boolean use_set_fps = Util.readSettingsBoolean(context,
							"set_camera_fps_range", true);
					if (!mgr.setupParameters(size, use_set_fps)) {
						// try again without camera fps range
						Util.writeSettingsBoolean(context, "set_camera_fps_range", false);
						LogUtil.warn(TAG, "try to set camera parameter without fps range");

						// The camera is set up again with the current preview size before
						// parameters are retried without an fps range.
						if (!mgr.setupCamera(getContext()
                                        .getApplicationContext(), previewWidth, previewHeight, deviceOrientation)) {
							LogUtil.error(TAG, "failed to setupCamera");
							if (cameraListener != null) {
								final CameraListener listener = cameraListener;
								final GLVideoView view = GLVideoView.this;
								eventHandler.post(new Runnable() {

									@Override
									public void run() {
										listener.onCameraOpenFailed(view, useFrontCamera,
                                                CAMERA_ERROR_FAIL_TO_OPEN);
									}
								});
							}
							break;
						}
						// The last attempt without fps range throws if it fails too.
						if (!mgr.setupParameters(size, false)) {
							throw new RuntimeException("failed to set camera parameter");
						}
					}
					cameraReady = true;
					// Normal mode sizes the view in onMeasure, so a new layout is requested for
					// the new preview size.
					if (!textureEncodeMode) {
						eventHandler.sendEmptyMessage(EventHandler.MSG_REQUEST_LAYOUT);
					}
					cameraHandler.sendEmptyMessage(ReceiverHandler.MSG_START_PREVIEW);
				} else {
					LogUtil.error(TAG, "failed to get previewSize");
				}
				break;
			}
			case ReceiverHandler.MSG_SHOW_SIZE_DIALOG :
				showPreviewSizeDialog();
				break;
			default :
				break;
		}
	}

	/**
	 * Normal-mode encoder output; the timestamp is in microseconds from recording start.
	 */
	@Override
	public void onData(VideoEncoder encoder, final byte[] buffer, final int offset,
                       final int length, final long timestamp) {
		videoBytesWritten += length;

		if (encodeFrameCount % 10 == 0) {
			long ts = System.currentTimeMillis() - recordStartTime;
			// Latency is elapsed milliseconds minus the frame's own time in milliseconds.
			latencyMsec = (int) (ts - timestamp / 1000);
			if (encodeFrameCount > recordConfig.frameRate) {
				// Bytes × 8 / ms is kbps: 500,000 bytes over 4000 ms gives 1000 kbps. It is
				// skipped during the first second of frames.
				videoKbps = (int) (videoBytesWritten * 8 / ts);
			}
		}

		// Raw output, or no muxer, writes the frame as an H.264 stream.
		if (!muxerOutput || muxer == null) {
			// save as H.264 stream
			writeRawFrame(buffer, offset, length);
			return;
		}

		long start = System.currentTimeMillis();

		if (!muxer.nativeWriteFrame(true, buffer, offset, length, timestamp)) {
			eventHandler.sendEmptyMessage(EventHandler.MSG_ERR_WRITE_VIDEO);
		}
		// One-fifth moving average of write time; above WRITE_FRAME_LATE_MSEC every frame reports
		// RECORD_ERROR_WRITE_FRAME_LATE with the current average.
		avgWriteFrameMsec = (int) ((System.currentTimeMillis() - start + avgWriteFrameMsec * 4) / 5);
		if (avgWriteFrameMsec > WRITE_FRAME_LATE_MSEC) {
			LogUtil.warn(TAG,
                    String.format("Java: write frame too slow: %d msec", avgWriteFrameMsec));
			if (encoderListener != null) {
				encoderListener.onError(this, RECORD_ERROR_WRITE_FRAME_LATE, avgWriteFrameMsec);
			}
		}
	}

	@Override
	public void onSpsPps(VideoEncoder encoder, byte[] buffer, int offset, int length) {
		LogUtil.info(TAG,
                String.format("Java: onSpsPps start %d, byteCount %d", offset, length));
		// Only the first parameter sets are kept and passed to the muxer; a failure is reported as
		// RECORD_ERROR_SET_VIDEO_PARAM.
		if (spsPps == null) {
			spsPps = new byte[length];
			System.arraycopy(buffer, offset, spsPps, 0, length);
			if (muxer != null) {
				if (!muxer.nativeSetSpsAndPps(spsPps)) {
					eventHandler.sendEmptyMessage(EventHandler.MSG_ERR_SET_PARAM);
				}
			}
		}
	}

	@Override
	public void OnAudioData(byte[] buffer, int offset, int length, long timestamp) {
		if (muxer != null) {
			// Audio waits here until video parameters exist, so the muxer never gets audio samples
			// before the video stream is configured.
			while (spsPps == null) {
				LogUtil.info(TAG, "sps_and_pps is not set, waiting");
				try {
					Thread.sleep(SPS_WAIT_MSEC);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!muxer.nativeWriteFrame(false, buffer, offset, length, timestamp)) {
				eventHandler.sendEmptyMessage(EventHandler.MSG_ERR_WRITE_AUDIO);
			}
		}
	}

	/**
	 * Only the first header is kept until closeAudioEncoder2 clears it.
	 */
	@Override
	public void OnLATMheader(byte[] buffer, int offset, int len) {
		if (latmHeader == null) {
			latmHeader = new byte[len];
			System.arraycopy(buffer, offset, latmHeader, 0, len);
		}
	}

	/**
	 * Recorder-thread entry for microphone PCM: it may store a copy for RTC, mix in peer and music
	 * audio, mute, and send the result to the audio encoder, all under audioLock.
	 */
	@Override
	public void OnPCMData(byte[] buffer, int offset, int length, long timestamp) {
		audioLock.lock();
		try {
			if (rtcConnected) {
				// drop stuttered data
				if (audioWritePos > AUDIO_SAMPLE_RATE * 2 * AUDIO_CHANNELS * 3 / 4) {
					// Once the write position passes 44,100 × 2 × 3 / 4 = 66,150 bytes, unread
					// data, at most 44,100 bytes, is moved to the start so the next block fits.
					int left = audioWritePos - audioReadPos;
					if (left > AUDIO_SAMPLE_RATE) {
						LogUtil.warn(
                                TAG,
                                String.format(Locale.US,
                                        "drop audio_recorder data: read_pos %d, write_pos %d, left %d",
                                        audioReadPos, audioWritePos, left));
						left = AUDIO_SAMPLE_RATE;
					}
					if (left > 0) {
						byte[] sleftb = new byte[left];
						System.arraycopy(audioRecordBuffer, audioReadPos, sleftb, 0, left);
						System.arraycopy(sleftb, 0, audioRecordBuffer, 0, left);
					}
					audioReadPos = 0;
					audioWritePos = left;
				}
				// The raw microphone block is stored for RTC before any mixing changes it.
				System.arraycopy(buffer, offset, audioRecordBuffer, audioWritePos, length);
				audioWritePos += length;
			}

			if (rtcConnected) {
				if (peerAudioBuffer != null) {
					// Unread peer bytes; compaction at 66,150 bytes keeps at most that much.
					int len = peerAudioWritePos - peerAudioReadPos;

					// drop stuttered data
					if (peerAudioWritePos > AUDIO_SAMPLE_RATE * 2 * AUDIO_CHANNELS * 3 / 4) {
						if (len > AUDIO_SAMPLE_RATE * 2 * AUDIO_CHANNELS * 3 / 4) {
							LogUtil.warn(TAG, String.format(Locale.US,
                                    "drop audio_track data: read_pos %d, write_pos %d, left %d",
                                    peerAudioReadPos, peerAudioWritePos,
                                    len));
							len = AUDIO_SAMPLE_RATE * 2 * AUDIO_CHANNELS * 3 / 4;
						}
						if (len > 0) {
							byte[] sleftb = new byte[len];
							System.arraycopy(peerAudioBuffer, peerAudioReadPos, sleftb, 0, len);
							System.arraycopy(sleftb, 0, peerAudioBuffer, 0, len);
						}
						peerAudioReadPos = 0;
						peerAudioWritePos = len;
					}

					// mix in the peer audio once enough data is buffered
					if (rtcConnected && len >= length) {
						// Peer audio is mixed only when at least one block of the same length is
						// buffered, and then consumed.
						byte[] uplinkPcm = new byte[length];
						System.arraycopy(peerAudioBuffer, peerAudioReadPos, uplinkPcm, 0, length);
						peerAudioReadPos += length;

						// Samples are little-endian 16-bit: the low byte is masked to 0..255 and
						// the high byte keeps its sign. The sum is clamped, so 20,000 + 20,000
						// becomes 32,767.
						for (int i = 0; i < (length / 2); ++i) {
							int right, left;
							left = buffer[offset + i * 2] & 0xff;
							left += (buffer[offset + i * 2 + 1] << 8);
							right = uplinkPcm[i * 2] & 0xff;
							right += (uplinkPcm[i * 2 + 1] << 8);

							int mix;
							mix = left + right;
							if (mix > 32767) {
								mix = 32767;
							}
							if (mix < -32767) {
								mix = -32767;
							}
							buffer[offset + i * 2] = (byte) (mix & 0xff);
							buffer[offset + i * 2 + 1] = (byte) (mix >> 8);
						}
					} else {
						LogUtil.info(
                                TAG,
                                String.format(Locale.US, "wait for enough audio track data %d.%d",
                                        len, length));
					}
				}
			}

			// mix in the audio player (background music)
			if (playerActive && playerAudioBuffer != null) {

				// init player timestamp offset
				if (playerActive && playerTimeOffset == -1) {
					// Aligns music and microphone: player position 3000 ms and recorder timestamp
					// 1,000,000 µs give an offset of 3000 - 1000 = 2000 ms.
					int pos = audioPlayerControl.getCurrentPosition();
					playerTimeOffset = pos - (int) (timestamp / 1000);
					LogUtil.info(TAG, String.format(Locale.US,
                            "audioplayer: mPlayerTimeOffset: %d(player pos: %d)", playerTimeOffset,
                            pos));
				}
				int nPlayerLeft = (playerWritePos - playerReadPos);
				// drop stuttered data
				if (playerWritePos > AUDIO_PLAYER_BUFFER_SIZE * 3 / 4) {
					// Past three quarters of the music buffer (330,750 bytes), unread data is
					// capped at that size and moved to the start.
					if (nPlayerLeft > AUDIO_PLAYER_BUFFER_SIZE * 3 / 4) {
						LogUtil.warn(
                                TAG,
                                String.format(Locale.US,
                                        "drop audio_track data: read_pos %d, write_pos %d, left %d",
                                        playerReadPos, playerWritePos, nPlayerLeft));
						nPlayerLeft = AUDIO_PLAYER_BUFFER_SIZE * 3 / 4;
					}
					if (nPlayerLeft > 0) {
						byte[] sleftb = new byte[nPlayerLeft];
						System.arraycopy(playerAudioBuffer, playerReadPos, sleftb, 0, nPlayerLeft);
						System.arraycopy(sleftb, 0, playerAudioBuffer, 0, nPlayerLeft);
					}
					playerReadPos = 0;
					playerWritePos = nPlayerLeft;
				}

				// skip data if the player is behind, fill mute if it is ahead
				boolean hasAudio = false;
				// Player time of the newest buffered music mapped onto the recorder timeline,
				// floored at 0.
				int pos_msec = playerPositionMs - playerTimeOffset;
				if (pos_msec < 0) {
					pos_msec = 0;
				}
				// Target music time is the recorder time minus a 500 ms reserve.
				int head_msec = (int) (timestamp / 1000) - 500; // reserve 500msec
				// 88,200 bytes is one second of 44.1 kHz mono 16-bit, so 44,100 unread bytes move
				// the buffered position back 500 ms.
				int buffered_pos_msec = pos_msec - nPlayerLeft * 1000 / 88200;
				if (buffered_pos_msec < 0) {
					buffered_pos_msec = 0;
				}

				if (head_msec - buffered_pos_msec > 100) {
					// Music behind by more than 100 ms is skipped, rounded to an even byte count
					// so samples stay aligned: a 300 ms lag gives (26,460 + 1) / 2 × 2 = 26,460
					// bytes, capped by what is buffered.
					int skip_size = ((head_msec - buffered_pos_msec) * AUDIO_SAMPLE_RATE * 2 * AUDIO_CHANNELS
                            / 1000 + 1) / 2 * 2;
					if (skip_size > nPlayerLeft) {
						skip_size = nPlayerLeft;
					}
					playerReadPos += skip_size;
					nPlayerLeft -= skip_size;
					LogUtil.info(TAG, String.format(Locale.US,
                            "audioplayer: head_msec %d, delta %d, skip_size %d",
                            buffered_pos_msec, head_msec - buffered_pos_msec, skip_size));
				}
				// Music is mixed only when it is not more than 100 ms ahead and a full block is
				// available; otherwise the microphone goes out alone.
				if (buffered_pos_msec - head_msec <= 100 && nPlayerLeft >= length) {
					hasAudio = true;
				} else {
					LogUtil.warn(TAG, "audioplayer: fill mute, no mix");
				}

				if (hasAudio) {
					byte[] bgm = new byte[length];
					System.arraycopy(playerAudioBuffer, playerReadPos, bgm, 0, length);
					playerReadPos += length;

					// mix
					for (int i = 0; i < (length / 2); ++i) {
						int right, left;
						// Microphone samples get a fixed 1.4 gain times micVolume, music gets
						// songVolume, and the sum is clamped to ±32,767.
						left = (int) (((buffer[offset + i * 2] & 0xff) + (buffer[offset + i * 2 + 1] << 8)) * 1.4 * micVolume);
						right = (int) (((bgm[i * 2] & 0xff) + (bgm[i * 2 + 1] << 8)) * songVolume);

						int mix;
						mix = left + right;
						if (mix > 32767) {
							mix = 32767;
						}
						if (mix < -32767) {
							mix = -32767;
						}
						buffer[offset + i * 2] = (byte) (mix & 0xff);
						buffer[offset + i * 2 + 1] = (byte) (mix >> 8);
					}
				} else {
					LogUtil.info(
                            TAG,
                            String.format(Locale.US, "wait for enough audio track data %d.%d",
                                    nPlayerLeft, length));
				}
			}

			if (audioEncoder != null) {
				lastAudioTimestamp = timestamp;
				// drop mic audio data(set mute)
				if (muted) {
					// Muting zeroes the block after mixing, so music and peer audio are silenced
					// too.
					Arrays.fill(buffer, offset, offset + length, (byte) 0);
				}
				if (!audioEncoder.addAudioData(buffer, offset, length, timestamp)) {
					LogUtil.error(TAG, "Java: failed to encode audio data");
				}
			}
		} finally {
			audioLock.unlock();
		}
	}

	@Override
	public int onGetLocalPCM(ByteBuffer buffer, int len) {
		// RTC pulls microphone PCM here; without a buffer it returns len bytes of silence.
		if (audioRecordBuffer != null) {
			// wait up to 200 msec for enough recorded data
			int timeWait = 40, tryCount = 1, timeOut = 200;
			// Waits up to five 40 ms steps for len unread bytes; a stop request returns -3 at
			// once.
			for (; tryCount <= timeOut / timeWait; ++tryCount) {
				if (audioWritePos - audioReadPos >= len) {
					break;
				} else {
					if (audioRecordStopping) {
						LogUtil.info(TAG, "webrtc auido interrupted by stopping");
						return -3;
					}
					try {
						Thread.sleep(timeWait);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// tryCount ends at 6 only when no step found enough data; that timeout also returns
			// -3.
			if (tryCount > timeOut / timeWait) {
				LogUtil.warn(TAG, "onGetLocalPCM: 200 msec timeout");
				return -3;
			} else {
				audioLock.lock();
				try {
					((Buffer) buffer).rewind();
					// The ByteBuffer is rewound and filled from its start, and the read position
					// advances by the bytes handed over.
					buffer.put(audioRecordBuffer, audioReadPos, len);
					audioReadPos += len;
				} catch (Exception e) {
					e.printStackTrace();
					return -3;
				} finally {
					audioLock.unlock();
				}
				return len;
			}
		} else {
			LogUtil.info(TAG, "mAudioBuf == null");
			byte[] data = new byte[len];
			Arrays.fill(data, 0, len, (byte) 0);
			((Buffer) buffer).rewind();
			buffer.put(data, 0, len);
			return len;
		}
	}

	@Override
	public void onPeerPCM(ByteBuffer buffer, int len) {
		Lock lock = audioLock;
		if (recording && peerAudioBuffer != null && lock != null) {
			// Peer PCM is kept only while recording with a peer buffer; an overflowing block
			// resets the write position to the read position and drops unread peer audio. It is
			// written under audioLock, which OnPCMData holds while it reads and compacts.
			lock.lock();
			try {
				if (peerAudioWritePos + len >= AUDIO_BUFFER_SIZE) {
					peerAudioWritePos = peerAudioReadPos;
					LogUtil.warn(TAG, "audiotrack onPCM data overflow, do flush");
				}
				((Buffer) buffer).rewind();
				buffer.get(peerAudioBuffer, peerAudioWritePos, len);
				peerAudioWritePos += len;
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void OnRtcEvent(int what, int status) {
		// Event 1 is a connection and starts the RTC frame cap; event 2 is a disconnection and
		// clears the peer buffer.
		if (1 == what) {
			rtcConnected = true;

			rtcFrameCount = 0;
			rtcStartTime = System.currentTimeMillis();
			LogUtil.info(TAG, "p2p connected, will add sub window");

		} else if (2 == what) {
			rtcConnected = false;

			if (peerAudioBuffer != null) {
				Arrays.fill(peerAudioBuffer, 0, AUDIO_BUFFER_SIZE, (byte) 0);
			}
			peerAudioReadPos = peerAudioWritePos = 0;
			LogUtil.info(TAG, "p2p disconnected");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.info(TAG, "Java: surfaceCreated()");

		// previewOnly is cleared because frames have a window again.
		surfaceReady = true;
		previewOnly = false;

		// Only texture mode needs GL; normal mode previews straight into the holder.
		if (textureEncodeMode) {
			LogUtil.info(TAG, "use texture encode_mode");
			setupGlSurface(holder.getSurface());// Set the opengl surface
			if (rtcVideoInterface != null) {
				rtcVideoInterface.onRemoteRendererInit();
			}
		} else {
			LogUtil.info(TAG, "use normal encode_mode");
		}
		// A preview requested before the surface existed is started now, and the flag is cleared.
		if (cameraHandler != null && previewRequested) {
			cameraHandler.sendMessage(cameraHandler.obtainMessage(ReceiverHandler.MSG_SETUP_CAMERA,
					previewWidth, previewHeight));
			previewRequested = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtil.info(TAG, "Java: surfaceChanged() " + width + " x " + height);
		// The new size sets the screen scale factors through updateScale.
		surfaceWidth = width;
		surfaceHeight = height;
		updateScale();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.info(TAG, "Java: surfaceDestroyed()");
		// previewOnly makes drawFrame keep consuming camera frames offscreen while texture-mode
		// recording goes on.
		surfaceReady = false;
		previewOnly = true;

		// The face library's items are destroyed and the library is shut down while its GL state
		// still exists; fuSetup runs again on a later frame.
		if (textureEncodeMode && faceUnityEnabled && faceUnityInitialized) {
			if (faceItemHandles[0] != 0) {
				faceunity.fuDestroyItem(faceItemHandles[0]);
				faceItemHandles[0] = 0;
			}
			if (faceItemHandles[1] != 0) {
				faceunity.fuDestroyItem(faceItemHandles[1]);
				faceItemHandles[1] = 0;
			}
			if (faceItemHandles[2] != 0) {
				faceunity.fuDestroyItem(faceItemHandles[2]);
				faceItemHandles[2] = 0;
			}
			faceunity.fuDone();
			faceUnityInitialized = false;
		}

		releaseResources();
	}

	/**
	 * {@link android.view.OrientationEventListener} wrapper
	 */
	private class OrientationListener extends OrientationEventListener {
		/**
		 * Sensor updates arrive at the normal rate.
		 */
		public OrientationListener(Context context) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onOrientationChanged(int angle) {

			if (angle != ORIENTATION_UNKNOWN) {
				// Rounds the sensor angle relative to the current orientation; only a change
				// triggers a new camera setup.
				int newOrientation = OrientationUtil.roundOrientation(angle, deviceOrientation);
				if (newOrientation != deviceOrientation) {

					// round to a multiple of 90 degrees
					newOrientation += 45;
					// Snaps to a multiple of 90 by adding 45 and truncating: a value of 300
					// becomes 345 / 90 × 90 = 270.
					deviceOrientation = newOrientation / 90 * 90;

					LogUtil.info(TAG, "Java: orientation: " + deviceOrientation);

                        // The camera is set up again with the last requested size so the new angle
                        // takes effect.
                        cameraHandler.sendMessage(cameraHandler.obtainMessage(
                                ReceiverHandler.MSG_SETUP_CAMERA, cameraWidth,
                                cameraHeight));

				}
			}
		}
	}

	/**
	 * rewrites an mp4 file to a "_fast.mp4" copy while showing a progress dialog
	 */
	private class Mp4OptimizeTask extends AsyncTask<String, Long, Boolean>
			implements
				Mp4Optimizer.ProgressListener {
		/**
		 * Horizontal progress dialog shown on the main thread before the copy and dismissed when
		 * it ends.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("视频存储中...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... paths) {
			// Writes the copy next to the source with .mp4 replaced by _fast.mp4 and reports
			// progress through onProgress.
			Mp4Optimizer.optimize(paths[0], paths[0].replace(".mp4", "_fast.mp4"), this);
			return true;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Percent done from bytes processed and total: 30 of 120 gives 25.
			int progress = (int) (values[0] * 100L / values[1]);
			progressDialog.setProgress(progress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
		}

		@Override
		public void onProgress(long current, long total) {
			publishProgress(current, total);
		}
	}

	/**
	 * saves the jpeg data of a taken picture to pictureSavePath
	 */
	private class SavePictureTask extends AsyncTask<byte[], Void, String> {

		@Override
		protected String doInBackground(byte[]... data) {
			// File name from the current date and time with a _hid suffix, in pictureSavePath.
			String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String path = pictureSavePath + "/" + dateTime + "_hid.jpg";
			try {
				// On any failure the path becomes null and onPostExecute reports error -100.
				FileOutputStream stream = new FileOutputStream(path);
				try {
					stream.write(data[0]);
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error(TAG, e.getMessage());
				path = null;
			}
			return path;
		}

		@Override
		protected void onPostExecute(String path) {
			// Runs on the main thread, so the listener is called there.
			if (takePictureListener != null) {
				if (path != null) {
					takePictureListener.takePictureOK(path);
				} else {
					takePictureListener.takePictureError(-100);
				}
			}
		}

		/** BMP file header for a file of the given size */
		private byte[] bmpFileHeader(int size) {
			return new byte[]{66, 77, (byte) (size >> 0), (byte) (size >> 8), (byte) (size >> 16),
					(byte) (size >> 24), 0, 0, 0, 0, 54, 0, 0, 0};
		}

		/** BMP info header for a 24-bit image */
		private byte[] bmpInfoHeader(int width, int height) {
			return new byte[]{40, 0, 0, 0, (byte) (width >> 0), (byte) (width >> 8), (byte) (width >> 16),
					(byte) (width >> 24), (byte) (height >> 0), (byte) (height >> 8), (byte) (height >> 16),
					(byte) (height >> 24), 1, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, -32, 1, 0, 0, 2, 3, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0};
		}

		/** converts pixels to bottom-up 24-bit BMP pixel data */
		private byte[] toBmpPixels(int[] pixels, int width, int height) {
			int length = pixels.length;
			System.out.println(pixels.length);
			byte[] data = new byte[width * height * 3];
			int offset = 0;
			// Walks rows from the last to the first, giving bottom-up order; each pixel is written
			// as its low, middle and high byte, i.e. blue, green, red of an ARGB int.
			for (int end = length - 1; end >= 0; end -= width) {
				for (int i = end - width + 1; i <= end; i++) {
					data[offset] = (byte) (pixels[i] >> 0);
					data[offset + 1] = (byte) (pixels[i] >> 8);
					data[offset + 2] = (byte) (pixels[i] >> 16);
					offset += 3;
				}
			}
			return data;
		}
	}
}
