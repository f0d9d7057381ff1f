/*
 * Takes a track's tags, read on a worker thread and posted to the main thread, and copies them
 * into the activity's info fields, then replaces progress dialog 3 with info dialog 2.
 */
package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d_TrackInfoFiller implements TrackInfoListener {
	final Audioplayer_Activity activity;
	final AudioItem item;
	
	Audioplayer_1611746111_d6aa9d212d_TrackInfoFiller(final Audioplayer_Activity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {		
		activity.removeDialog(3);
		Audioplayer_Activity.resetInfoReady(activity);
		activity.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so no value of an earlier track shows.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoDetails = "";
		activity.infoUrl = item.url;
		// Replaces the empty details with the description of the activity's infoItem, the last
		// long-pressed track, when it has one.
		Audioplayer_Activity.fillInfoDetails(activity);
		// Set before removeInfoDialog and showDialog(2), unlike the TrackInfoFallback beside this
		// class, which calls removeInfoDialog first.
		activity.infoReady = true;
		Audioplayer_Activity.removeInfoDialog(activity);
		activity.showDialog(2);
	}
}
