/*
 * Previews a chosen video on a TextureView and lets the user pick a trim range, a flip mode and an
 * audio mode before starting ServiceVideoProcessing with those choices and finishing. The path
 * runs from onCreate, which reads the "videouripath" extra and probes the file, through
 * onSurfaceTextureAvailable and preparePlayer, to onPrepared. onPrepared builds the range bar in
 * seekLayout, sets the frame-sampling window, starts the GetFrame thread and shows the first
 * frame. The startTime, endTime, rotation_degree, audioSource, isOriginal and musicPosition fields
 * carry the user's choices into the service intent. The frame-rate estimate reaches the rest of
 * the app through AppFlags, and the static con serves convertToDp.
 */
package com.fenrevel.flipvideomaker.videotrimmer.myslider;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.flipvideomaker.AppFlags;
import com.fenrevel.flipvideomaker.R;
import com.fenrevel.flipvideomaker.ServiceVideoProcessing;
import com.fenrevel.flipvideomaker.Settings;
import com.fenrevel.flipvideomaker.audiogallery.ActivitySelectAudio;
import com.fenrevel.flipvideomaker.ui.RangeSeekBar;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

/**
 * The activity is its own listener for the MediaPlayer callbacks and for the TextureView surface
 * callbacks.
 */
public class ActivityTrimmerNew extends Activity implements
		MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/**
	 * Length of the frame-sampling window in microseconds, compared against the span of
	 * FFmpegFrameGrabber timestamps in GetNoOfFrame; onPrepared picks it from the clip length.
	 */
	public static int FRAME_RATE_TIME = 3000000;
	/**
	 * Duration in milliseconds of the last prepared player; it is the upper bound of the range
	 * bar.
	 */
	public static int MP_DURATION;
	public static int NUMBER_OF_SEC = 3;
	/**
	 * Request code that onActivityResult matches against the ActivitySelectAudio result.
	 */
	private static final int RESULT_LOAD_AUDIO = 1111;
	/**
	 * Static handle read by convertToDp; onDestroy clears it only while it still points to this
	 * instance.
	 */
	public static ActivityTrimmerNew con;

	private Settings setting;
	public Button videoPlayBtn;
	ProgressBar vidProg;
	public TextView mTextRotation;
	TextView musicSeekInfo, musicInfo;
	public LinearLayout mAddAudioButton;
	LinearLayout marginSetLayout, musicInfoLayout;
	public TextView mTextMusicPos, mTextMusicName;
	/**
	 * True keeps the original sound; when false, a null audioSource means mute and a non-null one
	 * means a custom track.
	 */
	boolean isOriginal = true;
	/** Video Section **/
	private TextureView mPreview;
	private MediaPlayer mMediaPlayer;
	private String viewSource, audioSource;
	/**
	 * Trim range in milliseconds, set by the probe player and then by the range bar listener, and
	 * sent to the service as "min" and "max".
	 */
	private long startTime, endTime;
	int orientation;
	/**
	 * Start offset in milliseconds inside the chosen audio track, taken from the picker's
	 * "minTime" extra.
	 */
	int musicPosition = 0;
	Surface surface;
	File dir;
	Dialog dialogold, dialog;
	String camVideoFile;
	boolean flag = true;
	Thread GetFrameTh;

	/**
	 * Polls playback position while playing to drive the progress bar and stop at the range end.
	 */
	private StateObserver videoStateObserver = new StateObserver();
	RadioButton btnRadioOrignalAudio, btnRadioSelectAudio, btnRadioNoAudio;
	ViewGroup layout;
	RangeSeekBar<Integer> rb;
	TextView txtStartTime, txtMidTime, txtEndTime;
	LinearLayout ll;
	Intent intent = null;
	Button btnSave;
	/**
	 * Shortest range in milliseconds that generateVideo accepts and the probe player allows.
	 */
	private int minCutTime = 1000;
	public String pathAudio = "";

	/**
	 * Flip mode code: 0 for none, 90 for horizontal mirror and 180 for vertical flip, applied by
	 * the rotation dialog and adjustAspectRatio.
	 */
	int rotation_degree = 0;

	PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer_new);
		setting = Settings.getSettings(ActivityTrimmerNew.this);
		con = this;
		// The dim wake lock keeps the screen on while trimming; onPause and onDestroy release it,
		// and onResume takes it again.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"app:FlipVideo");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();

		}
		marginSetLayout = (LinearLayout) findViewById(R.id.marginManageLayout);
		// The margin layout is shown only when the purchase flag is not set.
		if (!setting.getPurchaseFlag()) {
			marginSetLayout.setVisibility(View.VISIBLE);

		}

		viewSource = getIntent().getStringExtra("videouripath");

		mPreview = (TextureView) findViewById(R.id.playback_video);
		mPreview.setSurfaceTextureListener(ActivityTrimmerNew.this);

		btnSave = (Button) findViewById(R.id.btSave);
		buttonEffect(btnSave);

		videoPlayBtn = (Button) findViewById(R.id.videoplaybtn);
		videoPlayBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				performVideoViewClick();
			}
		});

		buttonEffect(videoPlayBtn);

		txtStartTime = (TextView) findViewById(R.id.left_pointer);

		txtMidTime = (TextView) findViewById(R.id.mid_pointer);

		txtEndTime = (TextView) findViewById(R.id.right_pointer);

		vidProg = (ProgressBar) findViewById(R.id.trimProgressShow);

		mTextRotation = (TextView) findViewById(R.id.txtAudioName);
		mAddAudioButton = (LinearLayout) findViewById(R.id.btnAddAudio);
		buttonEffect(mAddAudioButton);
		// This loading dialog stays up until onPrepared dismisses it.
		showLoadingDialog();

		// The probe player sets the initial range to the whole clip and closes the screen for
		// clips under minCutTime.
		displaySelectedVideo();
		mAddAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ActivityTrimmerNew.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.rotation_dialog);

				// The player may not be in a stoppable state yet, so any exception from stop is
				// ignored.
				try {
					mMediaPlayer.stop();
				} catch (Exception e) {
				}

				RadioButton btnRotate0 = (RadioButton) dialog
						.findViewById(R.id.rotation0);
				RadioButton btnRotate90 = (RadioButton) dialog
						.findViewById(R.id.rotation90);
				RadioButton btnRotate180 = (RadioButton) dialog
						.findViewById(R.id.rotation180);
				Button btnDone = (Button) dialog
						.findViewById(R.id.rotation_done);

				// Preselects the radio button that matches the current flip mode.
				if (rotation_degree == 0) {
					btnRotate0.setChecked(true);
				} else if (rotation_degree == 90) {
					btnRotate90.setChecked(true);
				} else if (rotation_degree == 180) {
					btnRotate180.setChecked(true);
				}

				btnRotate0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							rotation_degree = 0;
						}
					}
				});

				btnRotate90.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							rotation_degree = 90;
						}
					}
				});

				btnRotate180.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							rotation_degree = 180;
						}
					}
				});

				btnDone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (rotation_degree == 0) {
							mTextRotation.setText("Flip=None");

						} else if (rotation_degree == 90) {
							mTextRotation.setText("Flip Horizontal");

						} else if (rotation_degree == 180) {
							mTextRotation.setText("Flip Vertical");

						}

						// Only the vertical flip rotates the view by 180 degrees; the mirroring
						// for both flip modes is done later by adjustAspectRatio when the new
						// player is prepared.
						if (rotation_degree == 180) {
							mPreview.setRotation(rotation_degree);
						} else {
							mPreview.setRotation(0);
						}
						// The old player is released and replaced, and the new one's onPrepared
						// reapplies the aspect ratio and mirroring.
						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						}

						preparePlayer();
						dialog.dismiss();
					}
				});

				dialog.show();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Adds a pressed look to any view by tinting its background while it is touched.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// A semi-transparent black filter is laid over the background on press and
						// cleared on release.
						v.getBackground().setColorFilter(0x4D000000,
								PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the view's click listener still
				// fires.
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the audio picker result: a cancel or a null path falls back to the original
		// sound, and a path selects that custom track.
		if (requestCode == RESULT_LOAD_AUDIO) {

			if (resultCode == RESULT_CANCELED) {

				audioSource = null;
				btnRadioOrignalAudio.setChecked(true);
				musicInfoLayout.setVisibility(View.GONE);
				isOriginal = true;

			} else if (resultCode == RESULT_OK) {
				try {
					pathAudio = data.getStringExtra("path");

					if (pathAudio == null) {
						isOriginal = true;
						pathAudio = null;
						btnRadioOrignalAudio.setChecked(true);
						musicInfoLayout.setVisibility(View.GONE);
					} else {
						String track = new File(data.getStringExtra("path")).getName();
						// Long names keep the first 18 and last 7 characters around "...", so a
						// 30-character name becomes 28 characters.
						if (track.length() > 25) {
							track = track.substring(0, 18) + "..." + track.substring(track.length() - 7);
						}
						mTextMusicName.setText("Song Name=" + track);
						// The chosen start offset is shown as m:ss and kept for the service
						// intent.
						int musicPosition1 = data.getIntExtra("minTime", 0);
						mTextMusicPos.setText("Start Position= " + getTimeForTrackFormat(musicPosition1, true));
						audioSource = pathAudio;
						musicPosition = musicPosition1;
						if (audioSource != null) {
							musicInfoLayout.setVisibility(View.VISIBLE);
						}
					}

				} catch (Exception e) {
				}

			}

		}

	}

	public void generateVideo(View v) {

		// Rejects ranges shorter than minCutTime; for example, 2000 to 2800 ms is 800 ms and shows
		// the toast instead of the audio dialog.
		if (minCutTime > (endTime - startTime)) {
			Toast.makeText(
					ActivityTrimmerNew.this,
					"Video should be more than 1 second." + "Try Again",
					Toast.LENGTH_LONG).show();
		} else {
			DoneWithselectAudio();
		}
	}

	/**
	 * Packs every user choice into a service intent, marks a conversion as running and closes the
	 * screen with RESULT_OK.
	 */
	private void generateCorrectVideoService() {
		intent = new Intent(ActivityTrimmerNew.this,
				ServiceVideoProcessing.class);

		intent.putExtra("isOrignalSound", isOriginal);
		intent.putExtra("videoUri", viewSource);
		intent.putExtra("audioUri", audioSource);
		intent.putExtra("min", startTime);
		intent.putExtra("max", endTime);
		intent.putExtra("musicPosition", musicPosition);
		intent.putExtra("rotation", rotation_degree);

		startService(intent);

		// The global flags let other screens know a conversion is in progress and which source
		// video it uses.
		AppFlags.isVideoConversionProgress = true;

		try {
			AppFlags.strVidPath = viewSource;

			setResult(RESULT_OK);
			finish();

		} catch (Exception e) {

		}
	}

	/**
	 * Formats milliseconds as m:ss with minutes not wrapped into hours; 75500 gives "01:15" with
	 * includeMillis true and "1:15" with false, and 3725000 gives "62:05".
	 */
	public static String getTimeForTrackFormat(final int times,
											   boolean includeMillis) {
		int totalSeconds = times / 1000;
		int sec = totalSeconds % 60;
		int min = totalSeconds / 60;
		String output = "";
		if (includeMillis) {
			// The includeMillis flag only controls zero-padding of minutes below 10.
			if (min < 10) {
				output = "0";
			}
		}
		output += min + ":";
		if (sec < 10) {
			output += "0";
		}
		output += sec;
		return output;
	}

	/** Called on video end. **/
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * A Handler that re-posts itself every 50 ms while the video plays inside the selected range.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;
		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			// The alreadyStarted guard stops a second click from starting a parallel polling loop.
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		/**
		 * Track current point of media player and update seek bar.
		 **/
		@Override
		public void handleMessage(Message msg) {
			// Cleared on each tick so the delayed observerWork can send the next message through
			// startVideoProgressObserving.
			alreadyStarted = false;

			try {
				// Progress is the percentage of the range already played; with the range 2000 to
				// 12000 and position 7000 it is (7000-2000)*100/10000 = 50.
				if (rb.getSelectedMaxValue() - rb.getSelectedMinValue() != 0) {
					vidProg.setProgress((mMediaPlayer.getCurrentPosition() - rb
							.getSelectedMinValue().intValue())
							* 100
							/ ((rb.getSelectedMaxValue() - rb
							.getSelectedMinValue())));
				}
			} catch (Exception e) {

			}

			// Polling continues only while playing and before the range end; otherwise playback
			// stops.
			if (mMediaPlayer.isPlaying()
					&& mMediaPlayer.getCurrentPosition() < rb
					.getSelectedMaxValue()) {
				postDelayed(observerWork, 50);
			} else {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
					// On reaching the range end the player rewinds to the range start, so the next
					// play repeats the range.
					mMediaPlayer.seekTo(rb.getSelectedMinValue().intValue());
					vidProg.setProgress(0);
				}
				if (!mMediaPlayer.isPlaying()) {
					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
					vidProg.setProgress(0);
				}
			}
		}

	}

	/**
	 * Toggles playback; both branches seek to the range start, so play always begins at the trim
	 * start.
	 */
	private void performVideoViewClick() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(rb.getSelectedMinValue().intValue());
			videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
			vidProg.setProgress(0);
		} else {
			mMediaPlayer.seekTo(rb.getSelectedMinValue().intValue());
			mMediaPlayer.start();
			videoStateObserver.startVideoProgressObserving();
			videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
		}
	}

	/**
	 * Rebuilds the range bar from 0 to MP_DURATION and restores the current startTime and endTime
	 * selection.
	 */
	public void seekLayout(int min, int max) {

		txtStartTime.setText(getTimeForTrackFormat(0, true));
		txtEndTime.setText(getTimeForTrackFormat(MP_DURATION, true));
		txtMidTime.setText(getTimeForTrackFormat(MP_DURATION, true));

		// onPrepared runs again every time the player is replaced, so the old bar is removed
		// before a new one is added.
		if (layout != null) {
			layout.removeAllViews();
			layout = null;
			rb = null;

		}
		layout = (ViewGroup) findViewById(R.id.seekLayout);
		rb = new RangeSeekBar<Integer>(0, MP_DURATION, this);
		rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
													Integer minValue, Integer maxValue) {

				// Dragging a thumb pauses playback so the preview can show the thumb's position.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					videoPlayBtn
							.setBackgroundResource(R.drawable.icon_video_play);
				}

				// Starts under 700 ms snap to 0 in the labels and in startTime, though the bar's
				// own thumb keeps its value.
				if (minValue < 700) {
					minValue = 0;
				}

				txtStartTime.setText(getTimeForTrackFormat(
						minValue.intValue(), true));

				txtEndTime.setText(getTimeForTrackFormat(
						maxValue.intValue(), true));

				txtMidTime.setText(getTimeForTrackFormat(
						maxValue.intValue() - minValue.intValue(), true));

				// An unchanged end means the start thumb moved, so the preview seeks to the new
				// start; an unchanged start means the end thumb moved, so it seeks to the new end.
				if (endTime == maxValue) {
					mMediaPlayer.seekTo(minValue);
				} else if (startTime == minValue) {
					mMediaPlayer.seekTo(maxValue);
				}

				// These stored values are both the trim range sent to the service and the
				// reference for the thumb check above.
				startTime = minValue.intValue();
				endTime = maxValue.intValue();

			}

		});

		layout.addView(rb);
		// Restores the previous selection, which the probe player first set to the whole clip.
		rb.setSelectedMinValue((int) startTime);
		rb.setSelectedMaxValue((int) endTime);

		txtStartTime.setText(getTimeForTrackFormat((int) startTime, true));
		txtEndTime.setText(getTimeForTrackFormat((int) endTime, true));
		txtMidTime.setText(getTimeForTrackFormat((int) (endTime - startTime),
				true));
		videoPlayBtn.setVisibility(View.VISIBLE);
	}

	/** Called when media file is ready. **/
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		int MP_MIN = 0;
		// Runs each time a player from preparePlayer is ready, so the bar, the frame thread and
		// the transform are redone on every player swap.
		MP_DURATION = mediaPlayer.getDuration();
		seekLayout(MP_MIN, MP_DURATION);
		// Picks the sampling window from the clip length: up to 6000 ms gives 3 s, up to 8000
		// gives 5 s, up to 10000 gives 7 s, up to 12000 gives 9 s, and longer clips 10 s.
		if (MP_DURATION <= 6000) {
			FRAME_RATE_TIME = 3000000;
			NUMBER_OF_SEC = 3;
		} else if (MP_DURATION <= 8000) {
			FRAME_RATE_TIME = 5000000;
			NUMBER_OF_SEC = 5;
		} else if (MP_DURATION <= 10000) {
			FRAME_RATE_TIME = 7000000;
			NUMBER_OF_SEC = 7;
		} else if (MP_DURATION <= 12000) {
			FRAME_RATE_TIME = 9000000;
			NUMBER_OF_SEC = 9;
		} else if (MP_DURATION > 12000) {
			FRAME_RATE_TIME = 10000000;
			NUMBER_OF_SEC = 10;
		}
		// The frame-rate estimate runs off the main thread because it decodes frames.
		if (viewSource != null) {
			GetFrameTh = new Thread(new GetFrame());
			GetFrameTh.start();
		}
		adjustAspectRatio(mediaPlayer.getVideoWidth(),
				mediaPlayer.getVideoHeight());
		// Starting and pausing at once makes the player render a frame onto the surface without
		// playing.
		mMediaPlayer.start();
		mMediaPlayer.pause();

		try {
			// A start of 0 seeks to 300 ms instead, so a frame just after the beginning is shown.
			if (startTime == 0) {
				mMediaPlayer.seekTo(300);
			} else {
				mMediaPlayer.seekTo((int) startTime);
			}
		} catch (Exception e) {
		}
		try {
			videoPlayBtn.setVisibility(View.VISIBLE);
			// Closes the loading dialog opened in onCreate once the first player is ready.
			if (dialogold.isShowing())
				dialogold.dismiss();

		} catch (Exception e) {
		}

	}

	public void showLoadingDialog() {
		dialogold = new Dialog(this);
		dialogold.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogold.setContentView(R.layout.my_progressdialog);
		dialogold.setCancelable(false);
		dialogold.show();
	}

	@Override
	protected void onStop() {
		// Stopping here and rebuilding in onResume means playback never continues in the
		// background.
		if (mMediaPlayer != null)
			mMediaPlayer.stop();
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
		// Releases the wake lock whenever the screen leaves the foreground.
		if (wakeLock.isHeld())
			wakeLock.release();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Takes the wake lock again and replaces the player, whose prepare triggers onPrepared
		// again.
		if (!wakeLock.isHeld())
			wakeLock.acquire();

		try {

			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}

			preparePlayer();

		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the player and the wake lock when the activity is destroyed.
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
		}

		if(wakeLock.isHeld())
		{
			wakeLock.release();
		}
		// Clears the static handle only if no newer instance has replaced it.
		if (con == this)
			con = null;
		super.onDestroy();
	}

	class GetFrame implements Runnable {
		@Override
		public void run() {
			GetNoOfFrame();
		}

	}

	/**
	 * Counts decoded frames over the first NUMBER_OF_SEC seconds, or the whole
	 * clip when it is shorter, to estimate the real frame rate and compares it
	 * with the container's frame rate.
	 **/
	public void GetNoOfFrame() {
		FFmpegFrameGrabber frameGrabber = null;
		OpenCVFrameConverter.ToIplImage converterToIplImage = new OpenCVFrameConverter.ToIplImage();
		// A local that shadows the trim field; it holds the first grabbed timestamp in
		// microseconds.
		long startTime = 0;
		int lengthInFrames = 0;
		int i = 0;
		int timestamp, startflag = 0;
		try {
			frameGrabber = new FFmpegFrameGrabber(viewSource);
			frameGrabber.start();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Grabs frames until the timestamp span reaches FRAME_RATE_TIME or the stream ends.
		while (i < FRAME_RATE_TIME) {
			try {
				Frame frame = frameGrabber.grab();
				if (frame == null)
					break;
				// Only frames that convert to an image are counted, so audio frames from the
				// grabber do not inflate the count.
				if (converterToIplImage.convert(frame) != null) {
					lengthInFrames++;

				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
			}
			// The elapsed span is measured from the first frame's timestamp, not from zero.
			timestamp = (int) frameGrabber.getTimestamp();
			if (startflag == 0) {
				startTime = timestamp;
				startflag++;
			}
			i = (int) (timestamp - startTime);
		}

		// Frames per second over the sampled span; 90 frames over 3000000 µs gives 30.
		double frameValue = lengthInFrames * 1000000d / i;
		double orig_frame = frameGrabber.getFrameRate();

		// Absolute values keep a negative span or reported rate from flipping the comparison's
		// sign.
		if (frameValue < 0) {
			frameValue = frameValue * -1;
		}
		if (orig_frame < 0) {
			orig_frame = orig_frame * -1;
		}
		AppFlags.originalframeValue = orig_frame;
		double difference = frameValue > orig_frame ? frameValue
				- orig_frame : orig_frame - frameValue;
		// If the measured rate is within 5 fps of the container rate, the container rate is used;
		// otherwise the measured rate minus 1 is used, so a 30 fps container measured at 24 gives
		// 23.
		if (difference <= 5) {
			AppFlags.frameValue = orig_frame;
		} else {
			AppFlags.frameValue = (frameValue - 1);

		}
		// Stops and releases the grabber after sampling.
		try {
			frameGrabber.stop();
			frameGrabber.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void displaySelectedVideo() {
		// A throwaway player used only to read duration and frame size before the preview player
		// exists.
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(viewSource);
			player.prepare();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {

					// The initial trim range is the whole clip.
					startTime = 0;
					endTime = mp.getDuration();

					// Clips shorter than minCutTime close the screen with a toast.
					if (mp.getDuration() < minCutTime) {
						Toast.makeText(
								ActivityTrimmerNew.this,
								"Video should be more than 1 second.Try Again",
								Toast.LENGTH_LONG).show();
						finish();
					}
					if (mp != null) {
						mp.release();
					}
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}

			});
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
											   int height) {
					// Portrait frames set orientation to 2 and all others set it to 0.
					if (width < height) {
						orientation = 2;
					} else {
						orientation = 0;
					}
				}
			});

		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException | IOException e) {
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, "Video have some problem retry", Toast.LENGTH_LONG)
				.show();
		// Returning false reports the error as unhandled, and the MediaPlayer then calls the
		// completion listener, which is empty here.
		return false;
	}

	public static int convertToDp(int ipx) {
		// Scales pixels by display density and adds 0.5 to round; at density 1.5, 11 gives 16.5 +
		// 0.5, which is 17.
		return ((int) (ipx * con.getResources().getDisplayMetrics().density + 0.5f));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width,
										  int height) {
		// Each new texture gets a new Surface, and the player is rebuilt to render into it.
		surface = new Surface(texture);
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		preparePlayer();
	}

	/**
	 * Creates a fresh player on every call, so callers must stop and release the previous one
	 * first.
	 */
	public void preparePlayer() {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(viewSource);
			// onResume can run before the texture exists, so surface may still be null;
			// onSurfaceTextureAvailable then replaces this player with one bound to the surface.
			mMediaPlayer.setSurface(surface);
			mMediaPlayer.prepare();
			// Setting this activity as prepared listener routes each new player into onPrepared.
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture,
											int i, int j) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfacetexture) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture) {
		return false;
	}

	private void adjustAspectRatio(int videoWidth, int videoHeight) {

		int viewWidth = mPreview.getWidth();
		int viewHeight = mPreview.getHeight();
		// Height-to-width ratio of the video, used to fit it inside the view without stretching.
		double aspectRatio = (double) videoHeight / videoWidth;

		int newWidth, newHeight;
		// For example, a 1080x1920 view with a 1920x1080 video gives a ratio of 0.5625, so the
		// width stays 1080 and the height becomes 607.
		if (viewHeight > (int) (viewWidth * aspectRatio)) {
			// limited by narrow width; restrict height
			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		} else {
			// limited by short height; restrict width
			newHeight = viewHeight;
			newWidth = (int) (viewHeight / aspectRatio);
		}
		// Centres the fitted picture; in that example the vertical offset is (1920-607)/2 = 656.
		int xoff = (viewWidth - newWidth) / 2;
		int yoff = (viewHeight - newHeight) / 2;
		Matrix txform = new Matrix();
		txform.setScale((float) newWidth / viewWidth, (float) newHeight
				/ viewHeight);

		// mirror the preview horizontally for the flip options
		if (rotation_degree == 90 || rotation_degree == 180) {
			// For mode 180 the view is also rotated by 180 degrees, and a rotation plus a
			// horizontal mirror shows as a vertical flip.
			mPreview.setScaleX(-1);

		} else {
			mPreview.setScaleX(1);

		}

		txform.postTranslate(xoff, yoff);
		mPreview.setTransform(txform);
	}

	public void DoneWithselectAudio() {
		// Full-screen dialog for choosing the audio mode before the service starts.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setContentView(R.layout.audio_dialog);

		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		dialog.show();
		// Each opening starts from the original-sound choice with no custom track.
		audioSource = null;
		musicInfoLayout = (LinearLayout) dialog
				.findViewById(R.id.musicSeekLayout);
		musicInfo = (TextView) dialog.findViewById(R.id.musicName);
		musicSeekInfo = (TextView) dialog.findViewById(R.id.musicPos);

		btnRadioOrignalAudio = (RadioButton) dialog
				.findViewById(R.id.radio_original);
		btnRadioSelectAudio = (RadioButton) dialog
				.findViewById(R.id.radio_custom);
		btnRadioNoAudio = (RadioButton) dialog.findViewById(R.id.radio_mute);
		mTextMusicName = (TextView) dialog.findViewById(R.id.musicName);
		mTextMusicPos = (TextView) dialog.findViewById(R.id.musicPos);

		btnRadioOrignalAudio.setChecked(true);
		btnRadioOrignalAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOriginal = true;
				audioSource = null;
				musicInfoLayout.setVisibility(View.GONE);
			}
		});

		btnRadioNoAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mute is isOriginal false with no audio source.
				isOriginal = false;
				audioSource = null;
				musicInfoLayout.setVisibility(View.GONE);

			}
		});

		btnRadioSelectAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Custom audio opens the picker, and onActivityResult fills in audioSource or
				// falls back to the original sound.
				isOriginal = false;
				if (audioSource != null) {
					musicInfoLayout.setVisibility(View.VISIBLE);
				}
				try {
					Intent intent = new Intent(ActivityTrimmerNew.this,
							ActivitySelectAudio.class);
					startActivityForResult(intent, RESULT_LOAD_AUDIO);
				} catch (Exception e) {
				}
			}

		});

		Button btnDone = (Button) dialog.findViewById(R.id.btn_ok);

		btnDone.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming hands all current choices to the service and finishes the activity.
				dialog.dismiss();
				generateCorrectVideoService();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling reapplies the flip rotation and rebuilds the player so the preview is
				// ready again.
				try {
					if (rotation_degree == 180) {
						mPreview.setRotation(rotation_degree);
					} else {
						mPreview.setRotation(0);
					}
					if (mMediaPlayer != null) {
						try {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						} catch (Exception e) {
						}

					}

					preparePlayer();
					System.gc();
				} catch (Exception e) {
				}
			}
		});

	}

}
