package com.renverix.Taylor.Swift;

/**
 * Bound to one activity and one item. A loaded playlist is passed on together with that item.
 */
final class Audioplayer_1611746111_d6aa9d212d$16 implements com.renverix.Taylor.Swift.PlaylistFetcher.PlaylistLoadListener {
	final com.renverix.Taylor.Swift.Audioplayer_Activity this$0;
	final com.renverix.Taylor.Swift.AudioItem val$a;
	
	Audioplayer_1611746111_d6aa9d212d$16(final com.renverix.Taylor.Swift.Audioplayer_Activity activity, final  com.renverix.Taylor.Swift.AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onLoaded(final  com.renverix.Taylor.Swift.LoadedPlaylist loadedPlaylist) {
		com.renverix.Taylor.Swift.Audioplayer_Activity.access$3200(this$0, val$a, loadedPlaylist);
	}

	@Override
	public final void onMessage(final java.lang.String message, final int code) {
		// Only codes -3 and -1 keep the message. Any other code is dropped silently.
		if (code == -3 || code == -1) {
			this$0.loadMessage = message;
		}
	}
}
