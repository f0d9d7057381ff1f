package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d$17 implements com.renverix.Taylor.Swift.TrackInfoListener {
	final com.renverix.Taylor.Swift.Audioplayer_Activity activity;
	final com.renverix.Taylor.Swift.AudioItem item;
	
	Audioplayer_1611746111_d6aa9d212d$17(final com.renverix.Taylor.Swift.Audioplayer_Activity activity, final com.renverix.Taylor.Swift.AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.renverix.Taylor.Swift.TrackInfo trackInfo) {		
		activity.removeDialog(3);
		com.renverix.Taylor.Swift.Audioplayer_Activity.resetInfoReady(activity);
		activity.infoTitle = item.title;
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
		com.renverix.Taylor.Swift.Audioplayer_Activity.fillInfoDetails(activity);
		// Set before removeInfoDialog and showDialog(2), unlike $18, which calls removeInfoDialog first.
		activity.infoReady = true;
		com.renverix.Taylor.Swift.Audioplayer_Activity.removeInfoDialog(activity);
		activity.showDialog(2);
	}
}
