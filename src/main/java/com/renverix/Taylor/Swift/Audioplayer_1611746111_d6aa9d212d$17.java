package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d$17 implements com.renverix.Taylor.Swift.TrackInfoListener {
	final com.renverix.Taylor.Swift.Audioplayer_Activity this$0;
	final com.renverix.Taylor.Swift.AudioItem val$a;
	
	Audioplayer_1611746111_d6aa9d212d$17(final com.renverix.Taylor.Swift.Audioplayer_Activity activity, final com.renverix.Taylor.Swift.AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(final com.renverix.Taylor.Swift.TrackInfo trackInfo) {		
		this$0.removeDialog(3);
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$4900(this$0);
		this$0.infoTitle = val$a.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoDetails = "";
		this$0.infoUrl = val$a.url;
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$4700(this$0);
		// Set before access$5100 and showDialog(2), unlike $18, which calls access$5100 first.
		this$0.infoReady = true;
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$5100(this$0);
		this$0.showDialog(2);
	}
}
