package com.ralsavia;

import android.widget.Toast;

final class Audio536718$19 implements Runnable {
	final Audio536718 activity;

	Audio536718$19(Audio536718 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of track info.
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
