/*
 * Exports a trimmed, optionally reoriented and mirrored copy of a video as an MP4 from a
 * foreground IntentService, optionally adding the clip's own sound or a separate music track.
 * onStartCommand raises the foreground notification, then onHandleIntent runs the whole job on the
 * worker thread. It probes the first picture for its size, opens the FFmpeg recorder, and starts
 * an ImageGrabber thread. That thread decodes, resizes and reorients frames into the bounded
 * IPLBuffer queue, which the handler thread drains and encodes. After the video pass, audio is
 * appended either from the source video or by replaying the music file until it spans the recorded
 * length. Progress and cancellation pass through static AppFlags fields and this class's static
 * percent and processedTime, and the job ends with a completion notification and releaseResource.
 */
package com.fenrevel.flipvideomaker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.flipvideomaker.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

public class ServiceVideoProcessing extends IntentService
{
    /**
     * Start offset into the music track; multiplied by 1000 it is compared with the sound
     * grabber's microsecond timestamp while skipping ahead.
     */
    int musicPosition = 0;

    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber imageGrabber;
    String inputVideoFile;
    String inputAudioFile;
    String inputAudioFileorignal;
    String outputVideoFile;
    public FFmpegFrameGrabber soundGrabber;
    /**
     * Output time reached so far, in microseconds. It is static, reset by the constructor, and
     * divided by totalVideoTime to get the percentage.
     */
    public static long processedTime=0;
    /**
     * Trim range from the intent. onHandleIntent multiplies both by 1000, which puts them on the
     * grabbers' microsecond clock; frames whose source timestamp lies from min up to max are
     * exported.
     */
    long min,max;
    /**
     * Set by the constructor so the static serviceClose can reach the service; it stays null until
     * a service object has been created.
     */
    public static ServiceVideoProcessing instance;
    Handler handler = new Handler();
    int imageWidth;
    int imageHeight;
    boolean flag = false;
    /**
     * Rotation read from the source metadata. The values 0 and 180 keep the recorder at width by
     * height, and any other value swaps the two, matching how ImageGrabber reorients frames.
     */
    int orientation;
    /**
     * oldW and oldH hold the probed source picture size, newW and newH the size frames are scaled
     * to; frames are resized only when the two pairs differ.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;

    PowerManager.WakeLock wakeLock;
    /**
     * Trimmed length (max - min) in microseconds, used as the divisor for every progress
     * percentage.
     */
    static long totalVideoTime=0;
    static long totalTime=0;
    IPLBuffer iplBuffer;
    Thread grabberThread;
    boolean isOrignalSound = false;
    /**
     * Counts encoder-loop passes; on every 50th pass early progress may be nudged up.
     */
    int passCounter = 0;
    static int percent = 0;

    /**
     * Highest percentage published so far; AppFlags.progressVal is written only when the new
     * percent reaches it, so the shown value does not fall back within a phase.
     */
    int prevProgress = 0;

    /**
     * Extra mirroring requested by the caller: in the encoder loop 90 mirrors left to right and
     * 180 flips upside down.
     */
    int rotationDeg = 0;

    /**
     * The static counters outlive any one service object, so each new service starts its export
     * from zero progress.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        processedTime=0;
        totalVideoTime=0;
        totalTime=0;
        instance = this;
        percent = 0;
        AppFlags.vidProcess = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotion to foreground happens before super queues the intent, so it is in place before
        // the long job starts on the worker thread. On O and later a notification channel is
        // required, so that path is delegated to startMyOwnForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }else
        {
            String textTitle = "Export in Progress...";
            String textContent = "Video Exporting";
            // Older platforms have no channels, so the legacy builder is used; its title and text
            // are replaced below before getNotification builds it.
            Notification.Builder noti = new Notification
                    .Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(textTitle)
                    .setContentText(textContent);
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent;
            // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // there; older versions get only FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else
            {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            noti.setContentIntent(pendingIntent);
            startForeground(4531, noti
                    .setContentTitle("Flip Video and Video cutter")
                    .setContentText("Exporting Video...")
                    .getNotification());
        }
        // IntentService's onStartCommand queues the intent to its single worker thread, which
        // calls onHandleIntent for queued intents one at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the device awake, with the screen dimmed, for the whole export; releaseResource
        // gives the lock back.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:FlipVideo");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // The cancel flag is cleared here and then polled by every loop below and by the producer
        // thread, so setting it from elsewhere stops each phase at its next check.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);

        rotationDeg = intent.getIntExtra("rotation", 0);

        Frame frame = null;
        IplImage image = null;
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        // Scaled by 1000 onto the grabbers' microsecond clock; for example min 2000 and max 7000
        // become 2,000,000 and 7,000,000, a five-second range.
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        min = min * 1000;
        max = max * 1000;
        try {
            // Probes the picture size. Audio frames convert to a null image, so grabbing continues
            // until a picture appears or the stream ends, with up to 11 rounds; if none yields a
            // picture, oldW and oldH stay 0 and no resize is chosen.
            FFmpegFrameGrabber sizeGrabber = new FFmpegFrameGrabber(inputVideoFile);
            sizeGrabber.start();
            int counter=0;
            do {
                frame = sizeGrabber.grab();
                image = converter.convert(frame);
                while(image==null && frame!=null) {
                    frame = sizeGrabber.grab();
                    image = converter.convert(frame);
                }
                if (image != null)
                {
                    oldW = image.width();
                    oldH = image.height();
                    break;
                }else
                {
                    counter++;
                }
            } while (counter<=10);
            try {
                sizeGrabber.stop();
                sizeGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // new scale
        newW = oldW;
        newH = oldH;
        // Frames whose shorter side is at least 720 are scaled so that side becomes 640 while
        // keeping the aspect ratio with integer division. For example 1080x1920 becomes 640x1137
        // (1920*640/1080 = 1137.7, truncated), and 1920x1080 becomes 1137x640. Square frames are
        // never scaled.
        if (oldW < oldH && oldW >= 720) {
            newW = 640;
            newH = oldH * newW / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = oldW * newH / oldH;
        }
        // The music grabber must be open before prepareRecorder, which reads its channel count to
        // size the recorder's audio.
        if (inputAudioFile != null)
            prepareSoundGrabber();
        prepareRecorder();
        // totalTime starts at zero from the constructor, so after this line both totals hold this
        // export's trimmed length.
        totalTime += max - min;
        totalVideoTime=totalTime;
        try {
            // A missing or non-numeric rotation makes parseShort throw, and the catch leaves
            // orientation as prepareRecorder set it.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(value);
        } catch (Exception e) {
        }

        // The producer fills iplBuffer on its own thread while this thread consumes it; the short
        // sleep gives the producer time to open its grabber, and take blocks anyway while the
        // queue is empty.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();

        try
        {
            Thread.sleep(30);
        } catch (InterruptedException e)
        {

        }
        int invalidImageCounter = 0;
        IplImage outputImage = null;

        // i never advances in the loop header; it is set from each entry's sourceTimestamp. The
        // loop ends when an entry reaches max, on cancel, or after 10 consecutive null images.
        for (long i = min; i < max; )
        {
            if (AppFlags.isVideoDeleteConversionProgress == true)
                break;
            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
            }
            IplImageWithInfo entry = null;
            try
            {
                entry = iplBuffer.get();
                // A null image is a failure marker from the producer. Below ten in a row, the loop
                // still adopts its timestamp so the position moves on, and the tenth consecutive
                // one ends the loop.
                if (entry.image == null) {
                    invalidImageCounter++;
                    if (invalidImageCounter < 10)
                    {
                        i = entry.sourceTimestamp;
                    } else
                    {
                        break;
                    }
                } else {
                    invalidImageCounter = 0;
                    i = entry.sourceTimestamp;
                    // The output clock starts at zero at min, since outputTimestamp holds the
                    // offset from min.
                    recorder.setTimestamp(entry.outputTimestamp);

                    // cvFlip works in place: code 1 mirrors around the vertical axis, and code 0
                    // flips around the horizontal axis.
                    if (rotationDeg == 0) {
                        outputImage = entry.image;
                    } else if (rotationDeg == 90) {
                        outputImage = entry.image;
                        opencv_core.cvFlip(outputImage, outputImage, 1);
                    } else if (rotationDeg == 180) {
                        outputImage = entry.image;
                        opencv_core.cvFlip(outputImage, outputImage, 0);
                    }

                    // The encoder loop owns each dequeued image and releases its native memory
                    // once it has been recorded.
                    recorder.record(converter.convert(outputImage));
                    entry.image.release();
                    outputImage.release();
                    processedTime=entry.outputTimestamp;
                }
                // Percentage with one decimal, for example 2,500,000 of 5,000,000 gives 50.0 and
                // percent 50. String.format uses the default locale, and where that writes a
                // decimal comma, parseDouble throws and the catch truncates instead.
                double exactPercent = (processedTime * 100d / totalVideoTime);
                try {
                    exactPercent = Double.parseDouble(String.format("%.1f", exactPercent));
                } catch (Exception e) {
                    exactPercent = (int) exactPercent;
                }

                // vidProcess 0 marks the video phase; the original-sound phase sets it to 1.
                AppFlags.vidProcess = 0;
                percent = (int) (exactPercent);
                if(prevProgress <= percent)
                {
                    AppFlags.progressVal = percent;
                    prevProgress = percent;
                }

                passCounter++;
                // Every 50 passes, while both values are under 8, prevProgress and percent are
                // raised by one. The next pass publishes only if its computed percent reaches the
                // raised value.
                if(passCounter == 50)
                {
                    if(prevProgress < 8 && percent < 8)
                    {
                        prevProgress += 1;
                        percent = prevProgress;
                    }
                    passCounter = 0;
                }
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e)
            {
                // On a recorder error, the entry's image is released and the loop goes on with the
                // next entry.
                if (entry.image != null)
                    entry.image.release();
                e.printStackTrace();
                System.gc();
            } finally {
                // percent % 10 is also 0 at 0 percent, so a collection is requested on every pass
                // until progress reaches 10.
                if (percent % 10 == 0)
                {
                    System.gc();
                }
            }
        }
        System.gc();
        try {
            // Copies the source video's own audio after the video pass using a fresh grabber. It
            // is skipped when the export was cancelled, including when prepareRecorder failed.
            if (isOrignalSound && AppFlags.isVideoDeleteConversionProgress == false) {
                FFmpegFrameGrabber originalSoundGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    originalSoundGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0)
                    originalSoundGrabber.setTimestamp(min);

                // Upper bound for copying, equal to the seek position plus the recorded video
                // length; for example, a seek at 2,000,000 with the recorder at 5,000,000 stops at
                // 7,000,000.
                long time = recorder.getTimestamp() + originalSoundGrabber.getTimestamp();
                long totalAudioDuration = originalSoundGrabber.getLengthInTime();
                // Reset so progress for this phase is published from its own start, even though it
                // is lower than the video phase's last value.
                prevProgress = 0;
                while (originalSoundGrabber.getTimestamp() <= time
                        && originalSoundGrabber.getTimestamp() < totalAudioDuration) {
                    if (AppFlags.isVideoDeleteConversionProgress == true)
                        break;
                    try {
                        Frame frame1 = originalSoundGrabber.grabFrame();
                        // Only frames without a picture, that is audio, are recorded. Any
                        // exception ends the loop, including the NullPointerException from a null
                        // frame at the end of the stream.
                        if (frame1.image == null) {
                            recorder.record(frame1);
                            AppFlags.vidProcess = 1;
                            processedTime=originalSoundGrabber.getTimestamp() - min;
                            double exactPercent = (processedTime * 100d / totalVideoTime);
                            try {
                                exactPercent = Double.parseDouble(String.format("%.1f", exactPercent));
                            } catch (Exception e) {
                                exactPercent = (int) exactPercent;
                            }
                            percent = (int) exactPercent;
                            if(prevProgress <= percent)
                            {
                                AppFlags.progressVal = percent;
                                prevProgress = percent;
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    originalSoundGrabber.stop();
                    originalSoundGrabber.release();
                } catch (FrameGrabber.Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (FrameGrabber.Exception e) {
        }
        if (inputAudioFile != null) {
            try {
                long musicLength = 0;
                boolean isFirstIteration = true;
                long musicStart = 0;
                long videoLength = 0;
                long recordedAudioTime = 0;
                // the music track is restarted on each pass until it covers the recorded video length,
                // unless the export was cancelled or could not start
                while (!AppFlags.isVideoDeleteConversionProgress) {
                    if (inputAudioFile != null) {

                        // Each pass closes and reopens the music grabber so the track plays again
                        // from its beginning.
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();

                    }

                    // Skips to the requested offset by grabbing frames until the timestamp passes
                    // musicPosition * 1000. Eleven null frames in a row end the skip early, and
                    // musicStart records where playback really begins.
                    if (musicPosition > 0) {
                        long skippedTo = 0;
                        int errorC = 0;
                        while (true) {

                            if (musicPosition * 1000 > skippedTo) {

                                Frame frame1 = soundGrabber.grabFrame();

                                skippedTo = soundGrabber.getTimestamp();

                                if (frame1 != null) {
                                    errorC = 0;
                                    continue;

                                } else {
                                    errorC++;
                                    if (errorC > 10) {
                                        break;
                                    } else {
                                        continue;
                                    }
                                }
                            } else
                                break;
                        }
                        musicStart = skippedTo;
                    }
                    // Lengths are fixed on the first pass: the full music duration, and the
                    // recorder's timestamp after video and any original sound were written.
                    if (isFirstIteration) {
                        isFirstIteration = false;
                        musicLength = soundGrabber.getLengthInTime();
                        videoLength = recorder.getTimestamp();
                    }
                    int counter = 0;
                    // Records music while the audio written so far plus this pass's span stays
                    // within the video length and the track has not ended.
                    while (soundGrabber.getTimestamp() + recordedAudioTime - musicStart <= videoLength
                            && soundGrabber.getTimestamp() < musicLength) {
                        if (AppFlags.isVideoDeleteConversionProgress == true)
                            break;
                        try {
                            Frame frame1 = soundGrabber.grabFrame();
                            // A null frame throws on frame1.image and lands in the generic catch,
                            // and after three such errors the pass ends. Recorder or grabber
                            // errors release all resources and leave the pass at once.
                            if (frame1.image == null)
                                recorder.record(frame1);
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            counter++;
                            if (counter > 2)
                                break;
                            continue;
                        }
                    }
                    // Adds this pass's span to the total. For example, 12 seconds of music under a
                    // 30-second video gives passes of about 12, 12 and 6 seconds, and the total
                    // first exceeds 30 on the third pass, ending the outer loop.
                    recordedAudioTime += soundGrabber.getTimestamp() - musicStart;
                    if (recordedAudioTime > videoLength) {
                        break;
                    }
                }
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // On cancel, the output path that prepareRecorder stored in AppFlags.strname is
            // removed from disk and the media index.
            if (AppFlags.isVideoDeleteConversionProgress == true) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        // Releases native images still queued, which the encoder loop never consumed after a
        // cancel.
        if (AppFlags.isVideoDeleteConversionProgress == true)
            iplBuffer.releaseQueue();
        AppFlags.isVideoConversionProgress = false;
        try {
            // Registers the new file with the media scanner. releaseResource finalizes the file
            // further down, and the scan is repeated after it.
            scanMediaCard();
        } catch (Exception e) {
        }

        // Its own channel: the foreground one is created with no importance, which a later create
        // cannot raise.
        String CHANNEL_ID = "my_channel_02";
        CharSequence name = getString(R.string.app_name);
        String description = "Exporting video Cancel";
        // The cancel flag is read here, before releaseResource clears it, so the text reflects how
        // the export ended.
        if (AppFlags.isVideoDeleteConversionProgress == false) {
            description = "Export Successful";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Flip Video and Trimmer")
                .setContentText(description);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Zero maximum and progress with indeterminate false shows the notification without a
        // progress bar.
        builder.setContentText(description)
                .setProgress(0, 0, false);

        builder.setAutoCancel(true);

        // Tapping opens the creations screen, with ActivityMainLauncher placed as its parent in
        // the back stack.
        Intent creationsIntent = new Intent(this, ActivityMyCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(creationsIntent);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(resultPendingIntent);

        // Uses its own id, since the foreground notification's id is removed with the service.
        notificationManager.notify(4532, builder.build());
        // Stopping the recorder here finishes the MP4, so the scan that follows sees the completed
        // file.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {
        }
    }

    private void prepareRecorder() {
        String strFolderName = getOutputFolder();

        dir = new File(strFolderName);
        // have the object build the directory structure, if needed.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The current time in milliseconds makes each export's name distinct. AppFlags.strname
        // keeps the path so a cancel can delete it.
        outputVideoFile=dir.getAbsolutePath() + "/My_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(value);
        } catch (Exception e) {
        }
        // A separate grabber reads the first picture and resizes it by the same rule as
        // ImageGrabber, so the recorder's size matches the queued frames.
        FFmpegFrameGrabber grabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter=new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            Frame fr = grabber.grab();
            IplImage img = converter.convert(fr);
            while (img == null && fr != null) {
                fr = grabber.grab();
                img = converter.convert(fr);
            }
            if (img != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage temp = IplImage.create(newW,
                            newH, img.depth(), img.nChannels());

                    opencv_imgproc.cvResize(img, temp);
                    img = temp;
                }
            } else {
                throw new FrameGrabber.Exception("No picture in " + inputVideoFile);
            }
            imageWidth = img.width();
            imageHeight = img.height();
            // ImageGrabber keeps width by height for orientation 0 and 180 and transposes frames
            // for any other value, so the recorder swaps the sides to match. For example, a
            // 640x1137 frame with orientation 90 gives a 1137x640 recorder.
            if (orientation == 0 || orientation == 180) {
                // Audio channels come from the music file when one is given, otherwise from the
                // source video when its sound is kept; with neither, the recorder is created
                // without audio.
                if (inputAudioFile == null) {
                    if (isOrignalSound)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    if (isOrignalSound)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }
            FFmpegLogCallback.set();
            // MPEG-4 video in an MP4 container at 3 Mbit/s, with the frame rate taken from
            // AppFlags.frameValue truncated to an int.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            // Without a started recorder the export ends as a cancelled one.
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } catch (FrameGrabber.Exception e) {
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } finally {
            // The probe grabber is closed whether or not the recorder started.
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The folder that exports are written to. */
    public static String getOutputFolder() {
        String strFolderName = "";
        // From API 30 onward, exports go under the public Movies directory; older versions use the
        // root of external storage. Both use the same subfolder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            strFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_FlipVideoMaker";
        } else {
            strFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_FlipVideoMaker";
        }
        return strFolderName;
    }

    /**
     * Opens the grabber that ImageGrabber decodes from, which is separate from the probe and sound
     * grabbers. A start failure is only printed.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared end-of-job cleanup. It releases the wake lock, closes the music grabber and finalizes
     * the recorder, then resets the shared flags.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld())
                wakeLock.release();

            // The music grabber is closed only when a music file was used.
            if (inputAudioFile != null && soundGrabber != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }
            System.gc();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {

            }
        } catch (FrameGrabber.Exception e) {

        }
        // Flags return to idle and the frame rate falls back to 24 for the next export. Because
        // the cancel flag is cleared here, its result must be read before this call.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index outputVideoFile; when the scan completes, its callback
     * clears the in-progress flag again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(
                    getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * If start fails, the exception is printed and soundGrabber keeps the new, unstarted grabber.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the running service through the static instance; it needs a service object to exist,
     * since instance stays null until the constructor runs.
     */
    public static void serviceClose() {
        instance.stopSelf();
    }

    /**
     * Producer thread: decodes video frames from min onward, reorients them, and puts them into
     * iplBuffer for the encoder loop, ending at max, on cancel, or after repeated failures.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            Frame imageFrame = null;
            IplImage iplImage = null;
            IplImage resizedImage = null;
            IplImage tmpIplImage = null;
            // Both timestamps start at min so the loop condition holds before the first frame is
            // decoded.
            long sourceTimestamp = min;
            int errorCounter = 0;
            long outputTimestamp = min;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                // Seeks only for a positive start; a failed seek is ignored and decoding goes on
                // from wherever the grabber is.
                if (min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception e) {
            }
            while (sourceTimestamp < max) {
                if (AppFlags.isVideoDeleteConversionProgress == true)
                    break;
                try {
                    try {
                        imageFrame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e1) {
                        // A failed grab is retried once, and a second failure reaches the outer
                        // FrameGrabber.Exception handler.
                        imageFrame = imageGrabber.grab();
                    }
                    if (imageFrame != null)
                    {
                        // Frames that carry audio channels are skipped entirely: nothing is queued
                        // and the timestamps do not move.
                        if (imageFrame.audioChannels < 1) {
                            iplImage = converter.convert(imageFrame);

                            if (iplImage != null) {
                                if (oldH != newH || oldW != newW) {
                                    resizedImage = IplImage.create(newW,
                                            newH, iplImage.depth(), iplImage.nChannels());

                                    opencv_imgproc.cvResize(iplImage, resizedImage);
                                    iplImage = resizedImage;
                                }
                            }

                            sourceTimestamp = imageGrabber.getTimestamp();

                            // The output clock counts from min. A seek can land slightly before
                            // min, for example 1,960,000 for a min of 2,000,000, giving -40,000,
                            // which is clamped to 0.
                            outputTimestamp = sourceTimestamp - min;
                            if (outputTimestamp < 0)
                                outputTimestamp = 0;
                            if (iplImage == null)
                            {
                                errorCounter++;
                                // A null image is still queued so the consumer's invalid-image
                                // counter advances in step. Its sourceTimestamp carries the current
                                // source timestamp, so the consumer's loop position still moves
                                // forward. Ten consecutive failures end the thread, matching the
                                // consumer's own limit of ten.
                                iplBuffer.put(new IplImageWithInfo(null, 0, sourceTimestamp));
                                if (errorCounter < 10) {
                                    if (AppFlags.isVideoDeleteConversionProgress == false)
                                        continue;
                                    else
                                        break;
                                } else {
                                    break;
                                }
                            }

                            errorCounter = 0;
                            // Transposing then flipping with code 1 rotates 90 degrees clockwise,
                            // while code 0 after the transpose rotates 90 degrees
                            // counter-clockwise, which is used for 270. For 0 and 180, a second
                            // transpose and flip bring the frame back to its source size. With
                            // code 0 the pixels are unchanged, and with code 1 they are turned 180
                            // degrees.
                            IplImage tmpIpl = IplImage.create(iplImage.height(), iplImage.width(),
                                    iplImage.depth(), iplImage.nChannels());
                            opencv_core.cvTranspose(iplImage, tmpIpl);
                            if (orientation == 270)
                                opencv_core.cvFlip(tmpIpl, tmpIpl, 0);
                            else
                                opencv_core.cvFlip(tmpIpl, tmpIpl, 1);
                            if (orientation == 0 || orientation == 180) {

                                tmpIplImage = IplImage.create(tmpIpl.height(), tmpIpl.width(),
                                        tmpIpl.depth(), tmpIpl.nChannels());

                                opencv_core.cvTranspose(tmpIpl, tmpIplImage);
                                if (orientation == 180)
                                {
                                    opencv_core.cvFlip(tmpIplImage, tmpIplImage, 1);
                                } else
                                    opencv_core.cvFlip(tmpIplImage, tmpIplImage, 0);
                                // Ownership of the queued image passes to the encoder loop, which
                                // releases it after recording; put blocks while the queue holds 12
                                // entries.
                                iplBuffer.put(new IplImageWithInfo(tmpIplImage, outputTimestamp, sourceTimestamp));
                                tmpIpl.release();
                                if (resizedImage != null) {
                                    try {
                                        resizedImage.release();
                                    } catch (Exception e)
                                    {

                                    }
                                }
                            } else {
                                iplBuffer.put(new IplImageWithInfo(tmpIpl, outputTimestamp, sourceTimestamp));
                                if (resizedImage != null) {
                                    try {
                                        resizedImage.release();
                                    } catch (Exception e)
                                    {

                                    }
                                }
                            }
                            tmpIpl = null;
                            tmpIplImage = null;
                            iplImage = null;
                            errorCounter = 0;
                        }


                    } else {
                        // A null frame, such as at the end of the stream, queues a failure marker
                        // carrying the last source timestamp. Ten consecutive ones end the thread.
                        errorCounter++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, sourceTimestamp));
                        if (errorCounter < 10) {
                            if (AppFlags.isVideoDeleteConversionProgress == false)
                                continue;
                            else
                                break;
                        } else {
                            break;
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    // Ends the encoder loop waiting on the queue; onHandleIntent releases the
                    // recorder once that loop no longer records.
                    try {
                        // Using max as the source timestamp sets the consumer's i to max, so its
                        // for condition fails after this entry.
                        iplBuffer.put(new IplImageWithInfo(null, 0, max));
                    } catch (InterruptedException e1) {
                    }
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Queue entry pairing a decoded picture, or null as a failure marker, with its output and
     * source timestamps.
     */
    private class IplImageWithInfo {
        IplImage image;
        long outputTimestamp;
        long sourceTimestamp;

        /**
         * outputTimestamp is the offset from min, used for the output clock; sourceTimestamp is the
         * absolute source timestamp, used by the consumer as its loop position against max.
         */
        public IplImageWithInfo(IplImage image, long outputTimestamp, long sourceTimestamp) {
            this.image = image;
            this.outputTimestamp = outputTimestamp;
            this.sourceTimestamp = sourceTimestamp;

        }
    }

    /**
     * Output folder, set by prepareRecorder before the file name is built.
     */
    File dir;
    String fname;

    /**
     * Bounded hand-off between the ImageGrabber thread and the encoder loop in onHandleIntent.
     */
    private class IPLBuffer {
        /**
         * Capacity 12 bounds how many decoded native image exist at once. put blocks the grabber
         * thread while the queue is full, and take blocks the encoder loop while it is empty.
         */
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        public void releaseQueue() {
            // Drains only the entries present at the call, so take does not block, and releases
            // each non-null native image.
            int count = queue.size();
            for (short i = 0; i < count; i++) {
                try {
                    IplImageWithInfo entry = queue.take();
                    if (entry.image != null)
                        entry.image.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Deletes the MediaStore row whose data column matches the path, then the file itself. A scan
     * of the now-missing path then runs on a separate thread.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[] { filePath });
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        new String[] { filePath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        }).start();
    }

    /**
     * Creates a silent channel with IMPORTANCE_NONE and starts foreground under id 4531, the same
     * id as the pre-O path. Tapping the notification opens ActivityProgressShow.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "Flip Video";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification noti = new Notification
                .Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle("Flip Video and Video cutter")
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // From Android 14, startForeground must be given a foreground service type, here special
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4531, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(4531, noti);
        }
    }

}
