package com.renverix.Taylor.Swift;

/**
 * Fallback used when no track info is available. Only the title and URL are filled in, and the
 * other fields are cleared so earlier values do not show.
 */
final class Audioplayer_Activity$18
        implements Runnable
{
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_Activity.access$4900(this.this$0);
        Audioplayer_Activity.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoDetails = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_Activity.access$4700(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
