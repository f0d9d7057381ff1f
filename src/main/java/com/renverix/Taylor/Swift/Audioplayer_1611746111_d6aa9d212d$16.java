package com.renverix.Taylor.Swift;

/**
 * Bound to one activity and one item. A loaded playlist is passed on together with that item.
 */
final class Audioplayer_1611746111_d6aa9d212d$16 implements com.renverix.Taylor.Swift.PlaylistFetcher.PlaylistLoadListener {
	final com.renverix.Taylor.Swift.Audioplayer_Activity activity;
	final com.renverix.Taylor.Swift.AudioItem item;
	
	Audioplayer_1611746111_d6aa9d212d$16(final com.renverix.Taylor.Swift.Audioplayer_Activity activity, final  com.renverix.Taylor.Swift.AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final  com.renverix.Taylor.Swift.LoadedPlaylist loadedPlaylist) {
		com.renverix.Taylor.Swift.Audioplayer_Activity.playFetchedPlaylist(activity, item, loadedPlaylist);
	}

	@Override
	public final void onMessage(final java.lang.String message, final int code) {
		// Only codes -3 and -1 keep the message. Any other code is dropped silently.
		if (code == -3 || code == -1) {
			activity.loadMessage = message;
		}
	}
}
