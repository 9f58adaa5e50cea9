/*
 * Robolectric tests that run ServiceVideoProcessing end to end on videos and music written by
 * Host. Each test opens the output with FFmpeg and checks its length, size, pixel colours or sound
 * levels, and may also check the last notification's text. exportIntent builds the service's start
 * intent, with the trim bounds in ms, and tests add the rotation, sound and music extras to it.
 * firstPicture, peak and audioLength probe the output file, which AppFlags.strname names after
 * each export. Notification id 4532 carries the final success or cancel text.
 */
package com.fenrevel.flipvideomaker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.fenrevel.flipvideomaker.mycreations.ActivityMyCreations;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The service finds the source path under "videoUri" and the trim bounds in ms under "min" and
     * "max".
     */
    public static Intent exportIntent(File video, long min, long max) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class);
        intent.putExtra("videoUri", video.getAbsolutePath());
        intent.putExtra("min", min);
        intent.putExtra("max", max);
        return intent;
    }

    /**
     * Returns the notification last posted under id 4532, or null if none was posted.
     */
    static Notification lastNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(4532);
    }

    /** Width, height and the BGR colour at (x, y) of the output's first picture. */
    static int[] firstPicture(File file, int x, int y) throws Exception {
        // try-with-resources closes the grabber even when start or grab throws.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            Frame frame = grabber.grabImage();
            // Pixels are read as 3 bytes per pixel in BGR order, so the offset is y * stride + x *
            // 3; with a stride of 480, (40, 30) gives 30 * 480 + 120 = 14520.
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            int at = y * frame.imageStride + x * 3;
            // The result is [width, height, B, G, R], so index 2 is blue, 3 green and 4 red.
            return new int[]{frame.imageWidth, frame.imageHeight,
                    pixels.get(at) & 0xff, pixels.get(at + 1) & 0xff, pixels.get(at + 2) & 0xff};
        }
    }

    /** The loudest sample of the output's sound between from and to seconds; -1 without sound. */
    static int peak(File file, double from, double to) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            // SHORT mode yields signed 16-bit samples, directly comparable with the amplitudes
            // Host writes.
            grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
            grabber.start();
            // With no audio stream the result is -1, which tells a silent output apart from a
            // quiet one (0).
            if (grabber.getAudioChannels() == 0) {
                return -1;
            }
            int peak = 0;
            Frame frame;
            while ((frame = grabber.grabSamples()) != null) {
                // Only the first sample buffer is read, which holds the whole signal for Host's
                // mono audio.
                ShortBuffer samples = (ShortBuffer) frame.samples[0];
                for (int i = 0; samples.hasRemaining(); i++) {
                    // Each sample's time is the frame start plus its index over the rate; a frame
                    // at 1.0 s with i = 24000 at 48000 Hz gives 1.5 s.
                    double t = frame.timestamp / 1e6 + (double) i / frame.sampleRate;
                    // The short is widened to int before abs, so -32768 becomes 32768 instead of
                    // overflowing.
                    int sample = Math.abs(samples.get());
                    if (t >= from && t < to) {
                        peak = Math.max(peak, sample);
                    }
                }
            }
            return peak;
        }
    }

    static double audioLength(File file) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            double end = 0;
            Frame frame;
            while ((frame = grabber.grabSamples()) != null) {
                // This is the last audio frame's start time, a little short of the true end, which
                // is why the tests allow tolerance.
                end = frame.timestamp / 1e6;
            }
            return end;
        }
    }

    @Test
    public void exportsTheSelectedRangeIntoTheCreationsFolder() throws Exception {
        File video = Host.video(160, 120, 4, false);
        AppFlags.progressVal = 0;
        // Trimming 1000 to 3000 ms of a 4 s source should yield a 2 s output, within 0.15 s.
        Host.export(exportIntent(video, 1000, 3000));

        File out = new File(AppFlags.strname);
        assertEquals(ServiceVideoProcessing.getOutputFolder(), out.getParent());
        assertTrue(out.getName().matches("My_Video_\\d+\\.mp4"));
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            grabber.start();
            assertEquals(2.0, grabber.getLengthInTime() / 1e6, 0.15);
        }
        assertTrue(AppFlags.progressVal >= 90);
        assertFalse(AppFlags.isVideoConversionProgress);
        Notification last = lastNotification();
        assertEquals("Export Successful", last.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the success notification must open the creations list.
        Intent opens = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(ActivityMyCreations.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void flipMirrorsLeftToRightOrTurnsUpsideDown() throws Exception {
        File video = Host.video(160, 120, 4, false);
        Intent intent = exportIntent(video, 0, 1000);
        // The same intent is reused, so the second putExtra replaces the rotation. The source's
        // top left is red: mirroring brings the green top-right quadrant there, and turning upside
        // down brings the blue bottom-left quadrant there.
        Host.export(intent.putExtra("rotation", 90));
        int[] mirrored = firstPicture(new File(AppFlags.strname), 40, 30);
        // Green above 200 and red below 60 at (40, 30) means the picture was mirrored left to
        // right.
        assertTrue("top left is green", mirrored[3] > 200 && mirrored[4] < 60);
        Host.export(intent.putExtra("rotation", 180));
        int[] upsideDown = firstPicture(new File(AppFlags.strname), 40, 30);
        // Blue above 200 and red below 60 at the same spot means the picture was turned upside
        // down.
        assertTrue("top left is blue", upsideDown[2] > 200 && upsideDown[4] < 60);
    }

    @Test
    public void aLargeSourceIsScaledToAShortSideOf640() throws Exception {
        // The 720 short side is scaled to 640, and the width keeps the aspect ratio.
        Host.export(exportIntent(Host.video(1280, 720, 4, false), 0, 500));
        int[] picture = firstPicture(new File(AppFlags.strname), 0, 0);
        // 1280 * 640 / 720 = 1137; the encoder may round either side by one.
        assertEquals(1137, picture[0], 1);
        assertEquals(640, picture[1], 1);
    }

    @Test
    public void aSourceTurnedBy90ComesOutWithWidthAndHeightSwapped() throws Exception {
        File video = Host.video(160, 120, 4, false);
        // The shadow retriever reports a 90° rotation for this file, so a 160x120 picture must
        // come out 120 wide and 160 tall.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Host.export(exportIntent(video, 0, 500));
        int[] picture = firstPicture(new File(AppFlags.strname), 0, 0);
        assertEquals(120, picture[0]);
        assertEquals(160, picture[1]);
    }

    @Test
    public void originalSoundIsCopiedForTheRange() throws Exception {
        // The source tone has amplitude 8000; the window from 0.3 to 1.9 s stays clear of both
        // ends of the copied range. "isOrignalSound" is the extra's key as spelled.
        Host.export(exportIntent(Host.video(160, 120, 5, true), 1000, 3000)
                .putExtra("isOrignalSound", true));
        File out = new File(AppFlags.strname);
        assertEquals(8000, peak(out, 0.3, 1.9), 800);
        // The copied sound must span the 2 s range, within 0.25 s.
        assertEquals(2.0, audioLength(out), 0.25);
    }

    @Test
    public void musicStartsAtItsPositionAndRepeatsToCoverTheVideo() throws Exception {
        // A 4.5 s output gets music from a 3 s file, starting at 1000 ms into it.
        Host.export(exportIntent(Host.video(160, 120, 5, true), 0, 4500)
                .putExtra("audioUri", Host.music(3).getAbsolutePath())
                .putExtra("musicPosition", 1000));
        File out = new File(AppFlags.strname);
        // The music's second k is 3000 * (k + 1) loud: it starts at its second 1, then repeats.
        assertEquals(6000, peak(out, 0.3, 0.6), 700);
        assertEquals(9000, peak(out, 1.2, 1.8), 700);
        // Output 0 to 2 s plays music seconds 1 and 2 (6000, then 9000). At 2 s the music restarts
        // at its start position, not at the file's beginning, so 6000 returns instead of 3000.
        assertEquals(6000, peak(out, 2.1, 2.6), 700);
        // The repeated music must cover nearly all of the 4.5 s video.
        assertTrue(audioLength(out) >= 4.3);
    }

    @Test
    public void withNeitherSoundTheOutputIsSilent() throws Exception {
        // The source has sound, but with neither isOrignalSound nor audioUri set the output has no
        // audio stream at all.
        Host.export(exportIntent(Host.video(160, 120, 4, true), 0, 1000));
        assertEquals(-1, peak(new File(AppFlags.strname), 0, 1));
    }

    @Test
    public void anExportThatCannotBeWrittenOrHasNoPictureEndsAsCancelled() throws Exception {
        // A plain file takes the output folder's path, so the output cannot be written there.
        File folder = new File(ServiceVideoProcessing.getOutputFolder());
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        Host.export(exportIntent(Host.video(160, 120, 4, false), 0, 1000));
        assertEquals("Exporting video Cancel", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        // Removes the blocking file so that later exports can use the folder.
        assertTrue(folder.delete());

        // The source given as the video is the WAV music file, which has no picture.
        ServiceVideoProcessing service = Host.startExport(exportIntent(Host.music(3), 0, 2000)
                .putExtra("audioUri", Host.music(3).getAbsolutePath()));
        // Waits on a separate thread with a 30 s join, so a hung export fails the test instead of
        // blocking it.
        Thread export = new Thread(() -> Host.awaitExport(service));
        export.start();
        export.join(30000);
        assertFalse(export.isAlive());
        assertFalse(AppFlags.isVideoConversionProgress);
        // An export with no picture must leave no output file behind.
        assertFalse(new File(AppFlags.strname).exists());
        assertEquals("Exporting video Cancel", lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelStopsTheExportWithMusicAndDeletesThePartialFile() throws Exception {
        ServiceVideoProcessing service = Host.startExport(exportIntent(Host.video(160, 120, 5, false), 0, 5000)
                .putExtra("audioUri", Host.music(3).getAbsolutePath()));
        while (ServiceVideoProcessing.processedTime == 0) {
            Thread.sleep(10);
        }
        // Sets the cancel flag directly, without serviceClose, so the export itself must notice
        // the flag while it is mixing in music.
        AppFlags.isVideoDeleteConversionProgress = true;
        Host.awaitExport(service);
        assertFalse(new File(AppFlags.strname).exists());
        assertEquals("Exporting video Cancel", lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
