/*
 * Tests the trim screen under Robolectric; before each test, openVideo opens it on a clip
 * registered with Host and calls Host.deliverPrepared. The helpers act as a user would: they send
 * touch gestures to the range bar, go through the audio picker round trip, and press through the
 * save dialog, returning the service intent it started. Playback is driven by idling the main
 * looper, and the export's settings are read back from that intent's extras.
 */
package com.fenrevel.flipvideomaker.videotrimmer.myslider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevel.flipvideomaker.AppFlags;
import com.fenrevel.flipvideomaker.Host;
import com.fenrevel.flipvideomaker.R;
import com.fenrevel.flipvideomaker.ServiceVideoProcessing;
import com.fenrevel.flipvideomaker.audiogallery.ActivitySelectAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrimmerNewTest {
    File video;
    /**
     * Kept beside screen so tests can move the activity through pause and resume.
     */
    ActivityController<ActivityTrimmerNew> controller;
    ActivityTrimmerNew screen;

    @Before
    public void openVideo() throws Exception {
        // The 5 matches the 00:05 that the first test expects at the bar's right end.
        video = Host.video(160, 120, 5, true);
        Host.register(video, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTrimmerNew.class)
                .putExtra("videouripath", video.getAbsolutePath());
        controller = Robolectric.buildActivity(ActivityTrimmerNew.class, intent).setup();
        screen = controller.get();
        Host.deliverPrepared();
    }

    /** Opens the trim screen on path as a player that plays it would; returns its frame count thread. */
    private static Thread frameCount(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTrimmerNew.class)
                .putExtra("videouripath", path);
        ActivityTrimmerNew other = Robolectric.buildActivity(ActivityTrimmerNew.class, intent).setup().get();
        Host.deliverPrepared();
        return other.GetFrameTh;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        // Read by reflection, so renaming the private mMediaPlayer field breaks these tests at run
        // time, not at compile time.
        return ReflectionHelpers.getField(screen, "mMediaPlayer");
    }

    /** Drags the thumb nearest to fraction from of the bar to fraction to. */
    private static void drag(View bar, float from, float to) {
        // Treats the track as inset at each end by a thumb radius of a third of the height, so
        // fraction f lands at radius + f*span; a bar 300 wide and 30 high gives radius 10, span
        // 280, and fraction 0.2 at x = 66.
        float radius = bar.getHeight() / 3f;
        float span = bar.getWidth() - 2 * radius;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down point picks the thumb, the move carries it, and the up at the same point ends
        // the gesture; all three events share one timestamp.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius + from * span, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, radius + to * span, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, radius + to * span, y, 0));
    }

    private void drag(float from, float to) {
        drag(screen.rb, from, to);
    }

    /** Opens the music picker from the audio dialog; the picked result comes back to the screen. */
    private ActivitySelectAudio pickMusic() {
        screen.findViewById(R.id.btSave).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_custom).performClick();
        // The custom radio starts the picker, which Robolectric only records; the recorded intent
        // is built into a running picker here.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySelectAudio.class, pick).setup().get();
    }

    private void answer(ActivitySelectAudio picker) {
        // getIntent() gives the intent the picker was built from, the one recorded as started, so
        // the screen receives the result for that request.
        shadowOf(screen).receiveResult(picker.getIntent(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Clicks the sound choice by its radio id before OK; the returned intent is null if no service
     * was started.
     */
    private Intent saveWith(int sound) {
        screen.findViewById(R.id.btSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(sound).performClick();
        return pressOk();
    }

    private Intent pressOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void openingAVideoSpansTheBarPlaysTheRangeAndCountsTheFrameRate() throws Exception {
        int duration = Host.durationMs(video);
        assertEquals(0, (int) screen.rb.getSelectedMinValue());
        assertEquals(duration, (int) screen.rb.getSelectedMaxValue());
        assertEquals("00:00", text(R.id.left_pointer));
        assertEquals("00:05", text(R.id.right_pointer));
        assertEquals("00:05", text(R.id.mid_pointer));

        // Moves the start to about 20% and the end to about 60% of the bar, roughly 1 s and 3 s
        // into the 5 s clip.
        drag(0f, 0.2f);
        drag(1f, 0.6f);
        screen.videoPlayBtn.performClick();
        int start = screen.rb.getSelectedMinValue();
        // Advancing the main looper clock by 200 ms is what runs playback here, so the position
        // must lie between the start and 300 ms past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= start && player().getCurrentPosition() <= start + 300);
        // Three more seconds outlast the roughly 2 s range, so by then playback has stopped and
        // rewound to the range start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(player().isPlaying());
        assertEquals(start, player().getCurrentPosition());

        // Cleared so the check sees only the value that this screen's count writes; the join waits
        // at most 30 s.
        AppFlags.frameValue = 0;
        screen.GetFrameTh.join(30000);
        screen.GetNoOfFrame();
        assertEquals(Host.FPS, AppFlags.frameValue, 0.01);
    }

    @Test
    public void theFrameCountEndsForAShortClipAndForAFileFFmpegCannotOpen() throws Exception {
        File shortClip = Host.video(160, 120, 2, false);
        Host.register(shortClip, false);
        AppFlags.frameValue = 0;
        Thread count = frameCount(shortClip.getAbsolutePath());
        count.join(20000);
        assertFalse(count.isAlive());
        assertEquals(Host.FPS, AppFlags.frameValue, 0.01);

        // A plain text file that the shadow player accepts with a 4000 ms duration and no
        // preparation delay, so the screen opens while the frame count cannot read the file; only
        // that the thread ends is checked.
        File unreadable = new File("target/media/unreadable.mp4");
        Files.write(unreadable.toPath(), "not a video".getBytes());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unreadable.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        count = frameCount(unreadable.getAbsolutePath());
        count.join(20000);
        assertFalse(count.isAlive());
    }

    @Test
    public void theDisplayIsKeptAwakeOnlyWhileTheScreenIsInFront() {
        PowerManager.WakeLock lock = ReflectionHelpers.getField(screen, "wakeLock");
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void draggingTheThumbsUpdatesTheTimesAndAnEarlyStartCountsAsZero() {
        // 0.1 of 5 s is about 500 ms, which still shows as 00:00.
        drag(0f, 0.1f);
        assertEquals("00:00", text(R.id.left_pointer));
        drag(0.1f, 0.4f);
        drag(1f, 0.8f);
        // A start near 0.4 × 5000 = 2000 ms and an end near 4000 ms show 00:02 and 00:04; the
        // middle text is their difference, 00:02.
        assertEquals("00:02", text(R.id.left_pointer));
        assertEquals("00:04", text(R.id.right_pointer));
        assertEquals("00:02", text(R.id.mid_pointer));
    }

    @Test
    public void flipIsShownOnThePreviewAndGoesIntoTheExport() {
        screen.findViewById(R.id.btnAddAudio).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The flip choices sit in the dialog behind btnAddAudio; rotation180 shows as a half turn
        // plus a mirrored x axis, which together turn the image upside down.
        dialog.findViewById(R.id.rotation180).performClick();
        dialog.findViewById(R.id.rotation_done).performClick();
        Host.deliverPrepared();
        View preview = screen.findViewById(R.id.playback_video);
        assertEquals("Flip Vertical", text(R.id.txtAudioName));
        assertEquals(180f, preview.getRotation(), 0);
        assertEquals(-1f, preview.getScaleX(), 0);

        screen.findViewById(R.id.btnAddAudio).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Choosing rotation90 afterwards replaces the earlier choice, leaving no turn and only the
        // mirror.
        dialog.findViewById(R.id.rotation90).performClick();
        dialog.findViewById(R.id.rotation_done).performClick();
        Host.deliverPrepared();
        assertEquals("Flip Horizontal", text(R.id.txtAudioName));
        assertEquals(0f, preview.getRotation(), 0);
        assertEquals(-1f, preview.getScaleX(), 0);
        // The export carries 90 for the last choice, although the preview's rotation is 0.
        assertEquals(90, saveWith(R.id.radio_original).getIntExtra("rotation", -1));
    }

    @Test
    public void saveRefusesAShortSelection() {
        // The start moves to about 0.85 × 5000 = 4250 ms, which leaves about 750 ms, under the one
        // second that saving requires.
        drag(0f, 0.85f);
        screen.findViewById(R.id.btSave).performClick();
        assertEquals("Video should be more than 1 second.Try Again", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void saveWithOriginalSoundStartsTheExportAndCloses() throws Exception {
        // The end lands near 4000 ms; min stays 0, and max must equal the bar's value exactly.
        drag(1f, 0.8f);
        Intent export = saveWith(R.id.radio_original);
        assertEquals(ServiceVideoProcessing.class.getName(), export.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), export.getStringExtra("videoUri"));
        assertNull(export.getStringExtra("audioUri"));
        assertEquals(0L, export.getLongExtra("min", -1));
        assertEquals((long) screen.rb.getSelectedMaxValue(), export.getLongExtra("max", -1));
        assertEquals(0, export.getIntExtra("musicPosition", -1));
        assertEquals(0, export.getIntExtra("rotation", -1));
        assertTrue(export.getBooleanExtra("isOrignalSound", false));
        // Saving both finishes the screen and sets RESULT_OK, the code that RunApp passes back to
        // the launcher.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void saveMutedAsksForNoSound() {
        Intent export = saveWith(R.id.radio_mute);
        // The default is true, so a missing extra fails this check just as a true one would.
        assertFalse(export.getBooleanExtra("isOrignalSound", true));
        assertNull(export.getStringExtra("audioUri"));
    }

    @Test
    public void pickedMusicAndItsStartGoIntoTheExport() throws Exception {
        File music = Host.music(3);
        Host.register(music, true);
        ActivitySelectAudio picker = pickMusic();
        ListView tracks = (ListView) picker.findViewById(R.id.audioList);
        tracks.performItemClick(null, 0, 0);
        // Runs the main looper's pending work from the row click before the seek bar is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = ((ViewGroup) picker.findViewById(R.id.audioSeekLayout)).getChildAt(0);
        // Drags to 2.5 s of the track's length; for a track of 3000 ms that is 0.833 of the bar.
        drag(bar, 0f, 2500f / Host.durationMs(music));
        picker.findViewById(R.id.btnAudioDone).performClick();
        answer(picker);

        assertEquals("Song Name=" + music.getName(), screen.mTextMusicName.getText().toString());
        // The position text reads 00:02, and the extra may be anywhere from 2000 to 2999 ms, since
        // the drag lands only near 2500.
        assertEquals("Start Position= 00:02", screen.mTextMusicPos.getText().toString());
        Intent export = pressOk();
        assertEquals(music.getAbsolutePath(), export.getStringExtra("audioUri"));
        int position = export.getIntExtra("musicPosition", -1);
        assertTrue(position >= 2000 && position < 3000);
        assertFalse(export.getBooleanExtra("isOrignalSound", true));
    }

    @Test
    public void backFromThePickerPutsOriginalSoundBack() {
        ActivitySelectAudio picker = pickMusic();
        // Going back from the picker sets a result that, once answered, leaves no audio and turns
        // original sound back on.
        picker.onBackPressed();
        answer(picker);
        Intent export = pressOk();
        assertNull(export.getStringExtra("audioUri"));
        assertTrue(export.getBooleanExtra("isOrignalSound", false));
    }

    @Test
    public void unpaidShowsTheMarginLayout() {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.marginManageLayout).getVisibility());
    }
}
