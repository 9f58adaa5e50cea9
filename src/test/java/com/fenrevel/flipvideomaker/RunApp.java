/*
 * Drives the app as a user would under Robolectric, which only records the activities and services
 * a screen starts. Each recorded intent is read with getNextStartedActivity or
 * getNextStartedService, then either built into the next activity or answered with receiveResult.
 * The export runs only when Host.export gets the service intent from the save dialog, and its
 * output path is then read from AppFlags.strname.
 */
package com.fenrevel.flipvideomaker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.fenrevel.flipvideomaker.audiogallery.ActivitySelectAudio;
import com.fenrevel.flipvideomaker.videotrimmer.myslider.ActivityTrimmerNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher and takes the video named by -Dvideo through it to an exported
 * file: mvn -q test -Dtest=RunApp -Dvideo=PATH [-Dmusic=PATH] [-Dflip=0|90|180].
 * It does only the system's and the user's part. The export is copied to target/exports, since
 * Robolectric's storage goes with the run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Without -Dvideo the property is null and new File throws NullPointerException before any
        // screen starts.
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        String music = System.getProperty("music");
        int flip = Integer.parseInt(System.getProperty("flip", "0"));
        // Granted on the application before any screen is created, so checks for these permissions
        // see them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        android.net.Uri picked = Host.register(video, false);

        ActivityMainLauncher launcher = Robolectric.setupActivity(ActivityMainLauncher.class);
        ShadowActivity shadowLauncher = shadowOf(launcher);
        launcher.findViewById(R.id.btnSelectVideo).performClick();
        // Answers the picker that the launcher started with RESULT_OK and the registered Uri, as a
        // gallery would.
        shadowLauncher.receiveResult(shadowLauncher.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        // The launcher reacts to that answer by starting another activity, and that intent builds
        // the trimmer.
        Intent trimIntent = shadowLauncher.getNextStartedActivity();
        ActivityTrimmerNew trim = Robolectric.buildActivity(ActivityTrimmerNew.class, trimIntent).setup().get();
        Host.deliverPrepared();

        if (flip != 0) {
            trim.findViewById(R.id.btnAddAudio).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only 90 chooses rotation90; any other nonzero value, 270 for instance, chooses
            // rotation180.
            dialog.findViewById(flip == 90 ? R.id.rotation90 : R.id.rotation180).performClick();
            dialog.findViewById(R.id.rotation_done).performClick();
            Host.deliverPrepared();
        }

        trim.findViewById(R.id.btSave).performClick();
        if (music != null) {
            // Registered before the picker is built; row 0 of the picker's list is then clicked as
            // the chosen track.
            Host.register(new File(music).getAbsoluteFile(), true);
            ShadowDialog.getLatestDialog().findViewById(R.id.radio_custom).performClick();
            Intent pick = shadowOf(trim).getNextStartedActivity();
            ActivitySelectAudio picker = Robolectric.buildActivity(ActivitySelectAudio.class, pick).setup().get();
            ((ListView) picker.findViewById(R.id.audioList)).performItemClick(null, 0, 0);
            picker.findViewById(R.id.btnAudioDone).performClick();
            // Hands back to the trimmer the result that the done button set, as the answer to its
            // pick intent.
            shadowOf(trim).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent export = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The trimmer's result code goes back to the launcher without data; the progress screen
        // the launcher then starts is set up.
        shadowLauncher.receiveResult(trimIntent, shadowOf(trim).getResultCode(), null);
        Robolectric.buildActivity(ActivityProgressShow.class, shadowLauncher.getNextStartedActivity()).setup();

        Host.export(export);
        File out = new File(AppFlags.strname);
        File copy = new File("target/exports", out.getName()).getAbsoluteFile();
        copy.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a rerun that yields the same file name overwrite the earlier copy.
        Files.copy(out.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Exported: " + copy);
    }
}
