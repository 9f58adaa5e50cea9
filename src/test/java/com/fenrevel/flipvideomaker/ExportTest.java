package com.fenrevel.flipvideomaker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenrevel.flipvideomaker.mycreations.ActivityMyCreations;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    static Intent exportIntent(File video, long min, long max) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class);
        intent.putExtra("videoUri", video.getAbsolutePath());
        intent.putExtra("min", min);
        intent.putExtra("max", max);
        return intent;
    }

    @Test
    public void exportsTheSelectedRangeIntoTheCreationsFolder() throws Exception {
        File video = Host.video(160, 120, 4, false);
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
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(manager).getNotification(4531);
        assertEquals("Export Successful", last.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(ActivityMyCreations.class.getName(), opens.getComponent().getClassName());
    }
}
