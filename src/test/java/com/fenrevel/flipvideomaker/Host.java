package com.fenrevel.flipvideomaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start runner: media files, MediaStore answers, MediaPlayer
 * events and running the export service, as a device would.
 */
public final class Host {
    public static final int FPS = 24;
    public static final int SAMPLE_RATE = 48000;
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    private Host() {
    }

    /** Where test media are kept; they outlive a test, since the app's own threads may still read them. */
    private static final File DIR = new File("target/media");

    /**
     * Writes an MP4 of w x h at 24 fps whose quadrants are red, green (top) and blue, white
     * (bottom), with a steady tone as its sound when withSound.
     */
    public static File video(int w, int h, double seconds, boolean withSound) throws Exception {
        File file = new File(DIR, "video_" + w + "x" + h + "_" + seconds + (withSound ? "_sound" : "") + ".mp4");
        if (file.exists()) {
            return file;
        }
        DIR.mkdirs();
        FFmpegFrameRecorder recorder = withSound
                ? new FFmpegFrameRecorder(file, w, h, 1) : new FFmpegFrameRecorder(file, w, h);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFormat("mp4");
        recorder.setFrameRate(FPS);
        recorder.setVideoBitrate(4000000);
        recorder.setSampleRate(SAMPLE_RATE);
        recorder.start();
        Frame frame = new Frame(w, h, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] bgr = y < h / 2 ? (x < w / 2 ? new int[]{0, 0, 255} : new int[]{0, 255, 0})
                        : (x < w / 2 ? new int[]{255, 0, 0} : new int[]{255, 255, 255});
                for (int c = 0; c < 3; c++) {
                    pixels.put(y * frame.imageStride + x * 3 + c, (byte) bgr[c]);
                }
            }
        }
        for (int i = 0; i < Math.round(seconds * FPS); i++) {
            recorder.record(frame);
            if (withSound) {
                recorder.recordSamples(SAMPLE_RATE, 1, tone(SAMPLE_RATE / FPS, 8000));
            }
        }
        recorder.stop();
        recorder.release();
        return file;
    }

    /** Writes a WAV whose tone in second k has the amplitude 3000 * (k + 1). */
    public static File music(int seconds) throws Exception {
        File file = new File(DIR, "music_" + seconds + ".wav");
        if (file.exists()) {
            return file;
        }
        DIR.mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setFormat("wav");
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_PCM_S16LE);
        recorder.setSampleRate(SAMPLE_RATE);
        recorder.start();
        for (int k = 0; k < seconds; k++) {
            recorder.recordSamples(SAMPLE_RATE, 1, tone(SAMPLE_RATE, 3000 * (k + 1)));
        }
        recorder.stop();
        recorder.release();
        return file;
    }

    /** A 480 Hz tone: whole cycles in each 1/24 s, so that chunks join without a click. */
    private static ShortBuffer tone(int samples, int amplitude) {
        ShortBuffer buffer = ShortBuffer.allocate(samples);
        for (int i = 0; i < samples; i++) {
            buffer.put((short) (amplitude * Math.sin(2 * Math.PI * 480 * i / SAMPLE_RATE)));
        }
        buffer.flip();
        return buffer;
    }

    /** Length in ms, read with FFmpeg. */
    public static int durationMs(File file) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            return (int) (grabber.getLengthInTime() / 1000);
        }
    }

    /**
     * Makes MediaStore and MediaPlayer know the file, and catches each MediaPlayer the app makes so
     * that its prepared event can be delivered later, as the looper would.
     */
    public static Uri register(File file, boolean audio) throws Exception {
        int duration = durationMs(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        MediaFiles.files.add(new Object[]{MediaFiles.files.size() + 1, file.getAbsolutePath(),
                file.getName(), duration, audio});
        Uri list = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return Uri.withAppendedPath(list, String.valueOf(MediaFiles.files.size()));
    }

    /** Delivers the prepared event of every MediaPlayer made since the last call, in order. */
    public static void deliverPrepared() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!players.isEmpty()) {
            ShadowMediaPlayer player = players.remove(0);
            if (player.getOnPreparedListener() != null) {
                player.invokePreparedListener();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the export as the system does and waits until its worker has handled the intent. */
    public static void export(Intent intent) {
        awaitExport(startExport(intent));
    }

    /** Waits until the service's worker has handled its intent. */
    public static void awaitExport(ServiceVideoProcessing service) {
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
    }

    /** Starts the export as the system does (onStartCommand); its worker thread runs on. */
    public static ServiceVideoProcessing startExport(Intent intent) {
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        return Robolectric.buildService(ServiceVideoProcessing.class, intent)
                .create().startCommand(0, 1).get();
    }

    /** MediaStore's video and audio lists: _id, _data, title, duration. */
    public static class MediaFiles extends ContentProvider {
        static final List<Object[]> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            boolean audio = uri.getPathSegments().contains("audio");
            String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
            String[] columns = projection != null ? projection : new String[]{
                    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] file : files) {
                if ((Boolean) file[4] == audio && (id == null || id.equals(file[0].toString()))) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : columns) {
                        row.add(column.equals(MediaStore.MediaColumns.DATA) ? file[1]
                                : column.equals(MediaStore.MediaColumns.TITLE) ? file[2]
                                : column.equals(MediaStore.MediaColumns.DURATION) ? file[3]
                                : file[0]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
