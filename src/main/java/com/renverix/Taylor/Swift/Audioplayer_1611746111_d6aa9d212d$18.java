package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d$18 implements Runnable {
	final com.renverix.Taylor.Swift.Audioplayer_Activity activity;
	final com.renverix.Taylor.Swift.AudioItem item;

	Audioplayer_1611746111_d6aa9d212d$18(final com.renverix.Taylor.Swift.Audioplayer_Activity activity, final com.renverix.Taylor.Swift.AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		com.renverix.Taylor.Swift.Audioplayer_Activity.resetInfoReady(activity);
		com.renverix.Taylor.Swift.Audioplayer_Activity.removeInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoDetails = "";
		activity.infoUrl = item.url;
		com.renverix.Taylor.Swift.Audioplayer_Activity.fillInfoDetails(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
