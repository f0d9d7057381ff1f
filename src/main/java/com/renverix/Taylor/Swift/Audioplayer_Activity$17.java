package com.renverix.Taylor.Swift;

/**
 * Fills the activity's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_Activity$17
        implements TrackInfoListener
{
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Audioplayer_Activity.access$4900(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo clears artist, album and genre, so the dialog never shows values left
        // over from a previous item.
        if (trackInfo != null)
        {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoDetails = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_Activity.access$4700(this.this$0);
        // Set only after every info field has been assigned, just before the dialog is shown.
        this.this$0.infoReady = true;
        Audioplayer_Activity.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
