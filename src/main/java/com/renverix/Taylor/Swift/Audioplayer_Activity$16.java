package com.renverix.Taylor.Swift;

/**
 * Forwards the fetched playlist, together with the item it was requested for, back to the
 * activity.
 */
final class Audioplayer_Activity$16
        implements PlaylistFetcher.PlaylistLoadListener
{
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist playlist)
    {
        Audioplayer_Activity.access$3200(this.this$0, this.val$item, playlist);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only messages with codes -3 and -1 are kept. All others are dropped.
        if ((code == -3) || (code == -1)) {
            this.this$0.loadMessage = message;
        }
    }
}
