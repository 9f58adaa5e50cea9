/*
 * Polls the shared AppFlags state every 500 ms while the screen is visible, showing the export's
 * percentage and phase. The screen closes itself once isVideoConversionProgress turns false.
 * Polling starts in onResume and is removed in onPause, so a hidden screen does no work. Cancel
 * sets isVideoDeleteConversionProgress, closes the service and finishes.
 */
package com.fenrevel.flipvideomaker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the running export's progress and lets the user cancel it.
 */
public class ActivityProgressShow extends Activity {

	private static final int REFRESH_MS = 500;

	ProgressBar exportProgress;
	TextView txtProgress, txtPhase;
	Handler handler = new Handler();

	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// Checked before anything is drawn, so a screen opened after the export has already
			// ended closes on its first run.
			if (!AppFlags.isVideoConversionProgress) {
				finish();
				return;
			}
			exportProgress.setProgress(AppFlags.progressVal);
			txtProgress.setText(AppFlags.progressVal + "%");
			txtPhase.setText(AppFlags.vidProcess == 0 ? "Exporting video..." : "Adding sound...");
			// The Runnable re-posts itself; the removeCallbacks in onPause is what ends the chain.
			handler.postDelayed(this, REFRESH_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_show);
		exportProgress = (ProgressBar) findViewById(R.id.exportProgress);
		txtProgress = (TextView) findViewById(R.id.txtProgress);
		txtPhase = (TextView) findViewById(R.id.txtPhase);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared cancel flag is set before the service is closed; the cancel test then
				// expects no output file to remain.
				AppFlags.isVideoDeleteConversionProgress = true;
				ServiceVideoProcessing.serviceClose();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs once at once, not posted, so values appear without a 500 ms wait; each resume
		// starts one chain, which the next onPause removes.
		refresh.run();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(refresh);
		super.onPause();
	}
}
