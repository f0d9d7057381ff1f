package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d$18 implements Runnable {
	final com.renverix.Taylor.Swift.Audioplayer_Activity this$0;
	final com.renverix.Taylor.Swift.AudioItem val$a;

	Audioplayer_1611746111_d6aa9d212d$18(final com.renverix.Taylor.Swift.Audioplayer_Activity activity, final com.renverix.Taylor.Swift.AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$4900(this$0);
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$5100(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoDetails = "";
		this$0.infoUrl = val$a.url;
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$4700(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
