/*
 * Reads the tracks in MediaStore's external audio list once in onCreate and keeps three parallel
 * lists: title with duration, duration in ms, and file path. Tapping a row shows that track and
 * replaces any earlier seek bar with a fresh RangeSeekBar from 0 to the track's duration. Moving
 * the bar's lower thumb updates the start-position label. Done returns the chosen path and the
 * lower thumb's value. rb and selectedPath are set only by showTrack.
 */
package com.fenrevel.flipvideomaker.audiogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevel.flipvideomaker.R;
import com.fenrevel.flipvideomaker.ui.RangeSeekBar;
import com.fenrevel.flipvideomaker.videotrimmer.myslider.ActivityTrimmerNew;

import java.util.ArrayList;

/**
 * Lists the device's music; the chosen track's path and start position (ms) go back to the
 * caller as "path" and "minTime".
 */
public class ActivitySelectAudio extends Activity {

	/**
	 * All three lists get one entry per cursor row, so a list position names the same track in
	 * each; the adapter shows titles.
	 */
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<String> paths = new ArrayList<String>();
	ArrayList<Integer> durations = new ArrayList<Integer>();
	LinearLayout trackLayout;
	TextView txtTrackName, txtStartPosition;
	ViewGroup seekLayout;
	RangeSeekBar<Integer> rb;
	/**
	 * Stays null until a row is tapped.
	 */
	String selectedPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_audio);
		trackLayout = (LinearLayout) findViewById(R.id.trackLayout);
		txtTrackName = (TextView) findViewById(R.id.txtTrackName);
		txtStartPosition = (TextView) findViewById(R.id.txtStartPosition);
		seekLayout = (ViewGroup) findViewById(R.id.audioSeekLayout);

		loadAudioFiles();
		ListView audioList = (ListView) findViewById(R.id.audioList);
		audioList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, titles));
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTrack(position);
			}
		});

		Button btnDone = (Button) findViewById(R.id.btnAudioDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("path", selectedPath);
				// The lower thumb is the start offset in ms; the upper thumb's value is not
				// returned.
				result.putExtra("minTime", rb.getSelectedMinValue().intValue());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void loadAudioFiles() {
		// The projection order fixes the column indexes read below: 0 title, 1 duration, 2 path;
		// rows come sorted by title.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.DATA},
				null, null, MediaStore.Audio.Media.TITLE);
		// With no cursor all lists stay empty and the list shows no rows.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			// The shown title carries the duration, formatted by the trim screen's helper.
			titles.add(cursor.getString(0) + " ("
					+ ActivityTrimmerNew.getTimeForTrackFormat(cursor.getInt(1), true) + ")");
			durations.add(cursor.getInt(1));
			paths.add(cursor.getString(2));
		}
		cursor.close();
	}

	private void showTrack(int position) {
		selectedPath = paths.get(position);
		txtTrackName.setText(titles.get(position));
		txtStartPosition.setText("Start Position= " + ActivityTrimmerNew.getTimeForTrackFormat(0, true));
		// Drops the previous track's bar, so only one bar exists and rb always refers to the bar
		// on screen.
		seekLayout.removeAllViews();
		// The range is in ms from 0 to the track's length; a new bar has its thumbs at both ends,
		// which matches the 0 start label set just above.
		rb = new RangeSeekBar<Integer>(0, durations.get(position), this);
		rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
													Integer maxValue) {
				txtStartPosition.setText("Start Position= "
						+ ActivityTrimmerNew.getTimeForTrackFormat(minValue, true));
			}
		});
		seekLayout.addView(rb);
		trackLayout.setVisibility(View.VISIBLE);
	}
}
