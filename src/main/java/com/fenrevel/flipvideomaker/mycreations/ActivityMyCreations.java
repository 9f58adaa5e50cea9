/*
 * Shows the names of the files in the export's output folder as a plain list, the most recently
 * modified first. The folder is read once in onCreate, so a file written while the screen is open
 * appears only after the screen is created again.
 */
package com.fenrevel.flipvideomaker.mycreations;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrevel.flipvideomaker.R;
import com.fenrevel.flipvideomaker.ServiceVideoProcessing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the videos that the export wrote, newest first.
 */
public class ActivityMyCreations extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations);

		// listFiles returns null when the folder is missing or is not a directory, and the list
		// then stays empty.
		File[] videos = new File(ServiceVideoProcessing.getOutputFolder()).listFiles();
		ArrayList<String> names = new ArrayList<String>();
		if (videos != null) {
			Arrays.sort(videos, new Comparator<File>() {
				@Override
				public int compare(File first, File second) {
					// Comparing second to first sorts by descending time, so a file changed at 200
					// comes before one changed at 100; Long.compare avoids the overflow that a
					// subtraction could hit.
					return Long.compare(second.lastModified(), first.lastModified());
				}
			});
			// Each entry, subfolders included, is listed by its name.
			for (File video : videos) {
				names.add(video.getName());
			}
		}
		ListView creationsList = (ListView) findViewById(R.id.creationsList);
		creationsList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}
}
