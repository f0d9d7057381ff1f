/*
 * Relays a stream playlist fetch to the activity: a loaded playlist goes to playFetchedPlaylist,
 * and only messages with code -3 or -1 are kept in loadMessage, which is toasted when no entry
 * loaded.
 */
package com.renverix.Taylor.Swift;

final class Audioplayer_1611746111_d6aa9d212d_PlaylistFetchListener implements PlaylistFetcher.PlaylistLoadListener {
	final Audioplayer_Activity activity;
	final AudioItem item;
	
	Audioplayer_1611746111_d6aa9d212d_PlaylistFetchListener(final Audioplayer_Activity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadedPlaylist loadedPlaylist) {
		Audioplayer_Activity.playFetchedPlaylist(activity, item, loadedPlaylist);
	}

	@Override
	public final void onMessage(final String message, final int code) {
		if (code == -3 || code == -1) {
			activity.loadMessage = message;
		}
	}
}
