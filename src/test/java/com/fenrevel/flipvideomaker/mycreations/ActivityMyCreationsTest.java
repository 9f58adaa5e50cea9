/*
 * Runs two exports of one clip through Host and notes each output's file name from
 * AppFlags.strname. It then opens the creations screen and checks that its list adapter holds just
 * those two names, with the later export first.
 */
package com.fenrevel.flipvideomaker.mycreations;

import android.widget.ListView;

import com.fenrevel.flipvideomaker.AppFlags;
import com.fenrevel.flipvideomaker.ExportTest;
import com.fenrevel.flipvideomaker.Host;
import com.fenrevel.flipvideomaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyCreationsTest {

    @Test
    public void listsTheExportsNewestFirst() throws Exception {
        File video = Host.video(160, 120, 4, false);
        Host.export(ExportTest.exportIntent(video, 0, 500));
        String first = new File(AppFlags.strname).getName();
        Host.export(ExportTest.exportIntent(video, 0, 500));
        // strname is read after each export because the next export replaces it.
        String second = new File(AppFlags.strname).getName();

        ActivityMyCreations screen = Robolectric.setupActivity(ActivityMyCreations.class);
        ListView list = (ListView) screen.findViewById(R.id.creationsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(second, list.getAdapter().getItem(0));
        assertEquals(first, list.getAdapter().getItem(1));
    }
}
