/*
 * Starts the app's main flow. On creation it asks for the media permissions that the running
 * Android version needs. One button opens the system video picker and another opens the list of
 * saved creations. A picked video comes back through onActivityResult, which turns its content URI
 * into a file path with a MediaStore query and hands that path to the trim screen under
 * "videouripath". When the trim screen returns RESULT_OK the progress screen starts; a pick or
 * trim that is backed out of starts nothing.
 */
package com.fenrevel.flipvideomaker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.fenrevel.flipvideomaker.mycreations.ActivityMyCreations;
import com.fenrevel.flipvideomaker.videotrimmer.myslider.ActivityTrimmerNew;

import java.util.ArrayList;

public class ActivityMainLauncher extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell the picker's answer from the trim screen's,
	 * so the codes must stay distinct; REQUEST_PERMISSIONS only tags the permission request.
	 */
	private static final int RESULT_LOAD_VIDEO = 1001;
	private static final int RESULT_TRIM_VIDEO = 1002;
	private static final int REQUEST_PERMISSIONS = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_launcher);
		askPermissions();

		Button btnSelectVideo = (Button) findViewById(R.id.btnSelectVideo);
		btnSelectVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});

		Button btnMyCreations = (Button) findViewById(R.id.btnMyCreations);
		btnMyCreations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityMainLauncher.this,
						ActivityMyCreations.class));
			}
		});
	}

	private void askPermissions() {
		// Below API 23 permissions are granted at install, and checkSelfPermission and
		// requestPermissions do not exist yet.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		String[] permissions;
		// From API 33 storage reads are split into per-media permissions and notifications need
		// their own grant; older versions use the two storage permissions instead.
		if (Build.VERSION.SDK_INT >= 33) {
			permissions = new String[]{Manifest.permission.READ_MEDIA_VIDEO,
					Manifest.permission.READ_MEDIA_AUDIO,
					Manifest.permission.POST_NOTIFICATIONS};
		} else {
			permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}
		// Only ungranted permissions are requested, so a launch where all are granted shows no
		// dialog.
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result, such as backing out of the picker or the trim screen, is dropped for
		// both request codes.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == RESULT_LOAD_VIDEO && data != null) {
			// getVideoPath gives null when the provider returns no cursor or no row, and then the
			// trim screen is not opened.
			String path = getVideoPath(data.getData());
			if (path != null) {
				Intent intent = new Intent(this, ActivityTrimmerNew.class);
				intent.putExtra("videouripath", path);
				startActivityForResult(intent, RESULT_TRIM_VIDEO);
			}
		} else if (requestCode == RESULT_TRIM_VIDEO) {
			// Only the result code is checked here, so the trim screen may return a null intent.
			startActivity(new Intent(this, ActivityProgressShow.class));
		}
	}

	/** The file path that MediaStore keeps for a picked video. */
	private String getVideoPath(Uri uri) {
		String path = null;
		// Only the DATA column is asked for, so index 0 below is the file path.
		Cursor cursor = getContentResolver().query(uri,
				new String[]{MediaStore.Video.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			// The cursor is closed whether or not a row was found.
			cursor.close();
		}
		return path;
	}
}
