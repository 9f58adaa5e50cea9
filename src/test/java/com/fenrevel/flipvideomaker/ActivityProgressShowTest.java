/*
 * Runs a real export through Host, whose worker thread keeps going while the progress screen polls
 * AppFlags on Robolectric's main looper. Each test first waits until the export is under way, so
 * the screen is not opened while isVideoConversionProgress still reads false, which would close it
 * at once. The first test compares the shown percentage with the live value and checks that the
 * screen finishes when the export ends. The second presses cancel mid-export and checks that the
 * service stops itself and no output file is left.
 */
package com.fenrevel.flipvideomaker;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {

    private ServiceVideoProcessing startedExport() throws Exception {
        // Reset so that a value left over from an earlier test cannot satisfy the waits below.
        AppFlags.progressVal = 0;
        ServiceVideoProcessing service = Host.startExport(
                ExportTest.exportIntent(Host.video(160, 120, 5, false), 0, 5000));
        // Waits until the service's processedTime leaves 0, which the tests take as the export
        // being under way.
        while (ServiceVideoProcessing.processedTime == 0) {
            Thread.sleep(10);
        }
        return service;
    }

    @Test
    public void showsTheRunningExportsProgressAndClosesAtItsEnd() throws Exception {
        ServiceVideoProcessing service = startedExport();
        ActivityProgressShow screen = Robolectric.setupActivity(ActivityProgressShow.class);
        TextView progress = (TextView) screen.findViewById(R.id.txtProgress);
        // The export runs on its own thread, so progress rises during these sleeps; waiting for 20
        // gives the screen a value past the start.
        while (AppFlags.progressVal < 20) {
            Thread.sleep(10);
        }
        // Advances the main looper by one refresh period so that the Runnable runs. Because the
        // export keeps moving meanwhile, the shown value is checked as a range from 20 to the
        // current value rather than for equality.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = Integer.parseInt(progress.getText().toString().replace("%", ""));
        assertTrue(shown >= 20 && shown <= AppFlags.progressVal);
        assertEquals("Exporting video...", ((TextView) screen.findViewById(R.id.txtPhase)).getText().toString());

        // After the export has ended, another 500 ms lets the refresh read the cleared flag and
        // finish.
        Host.awaitExport(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelDuringAnExportLeavesNoOutputFile() throws Exception {
        ServiceVideoProcessing service = startedExport();
        ActivityProgressShow screen = Robolectric.setupActivity(ActivityProgressShow.class);
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
        // The service must have called stopSelf in response to serviceClose.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Host.awaitExport(service);
        // strname names the output that the export had begun writing.
        assertFalse(new File(AppFlags.strname).exists());
    }
}
