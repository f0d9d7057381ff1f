/*
 * Runs on the main thread for a stream playlist item, whose tags can't be read, and swaps progress
 * dialog 3 for dialog 2 with only title, URL and description.
 */
package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d_TrackInfoFallback implements Runnable {
	final Audioplayer_Activity activity;
	final AudioItem item;

	Audioplayer_1611746111_d6aa9d212d_TrackInfoFallback(final Audioplayer_Activity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_Activity.resetInfoReady(activity);
		// Dropped before the fields change, so showDialog(2) builds the dialog anew from them.
		Audioplayer_Activity.removeInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoDetails = "";
		activity.infoUrl = item.url;
		Audioplayer_Activity.fillInfoDetails(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
