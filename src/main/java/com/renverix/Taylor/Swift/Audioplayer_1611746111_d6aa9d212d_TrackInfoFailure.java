/*
 * Posted to the main thread when reading a track's tags throws: closes progress dialog 3 and shows
 * a long toast instead of dialog 2.
 */
package com.renverix.Taylor.Swift;

import android.widget.Toast;

final class Audioplayer_1611746111_d6aa9d212d_TrackInfoFailure implements Runnable {
	final Audioplayer_Activity activity;

	Audioplayer_1611746111_d6aa9d212d_TrackInfoFailure(final Audioplayer_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
