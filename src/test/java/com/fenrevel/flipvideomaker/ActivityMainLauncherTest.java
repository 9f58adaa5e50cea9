/*
 * Robolectric test that walks the launcher's whole flow on one activity. It checks the permission
 * request, feeds the picker's result with a video registered in Host's MediaStore provider, then
 * feeds the trim screen's result, and checks which activity each step starts.
 * getNextStartedActivity takes started intents in order, so each check reads the intent started by
 * the step just before it.
 */
package com.fenrevel.flipvideomaker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrevel.flipvideomaker.mycreations.ActivityMyCreations;
import com.fenrevel.flipvideomaker.videotrimmer.myslider.ActivityTrimmerNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainLauncherTest {

    @Test
    public void aPickedVideoOpensTheTrimScreenAndAStartedExportTheProgressScreen() throws Exception {
        // A 4 s silent 160x120 video; register adds it to the fake MediaStore and returns a
        // content URI that ends in its row id.
        File video = Host.video(160, 120, 4, false);
        Uri picked = Host.register(video, false);
        ActivityMainLauncher launcher = Robolectric.setupActivity(ActivityMainLauncher.class);
        ShadowActivity shadow = shadowOf(launcher);
        // Only the API 33 branch of askPermissions asks for READ_MEDIA_VIDEO, so this holds only
        // when the test runs at that level or above.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_VIDEO));

        launcher.findViewById(R.id.btnSelectVideo).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // The picked URI resolves through Host's provider to the file's absolute path, which must
        // reach the trim screen unchanged.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent trim = shadow.getNextStartedActivity();
        assertEquals(ActivityTrimmerNew.class.getName(), trim.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), trim.getStringExtra("videouripath"));

        // A null intent is enough, since the launcher checks only the result code for the trim
        // request.
        shadow.receiveResult(trim, Activity.RESULT_OK, null);
        assertEquals(ActivityProgressShow.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        launcher.findViewById(R.id.btnMyCreations).performClick();
        assertEquals(ActivityMyCreations.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
