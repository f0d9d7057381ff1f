package com.renverix.Taylor.Swift;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure instead of showing the info dialog.
 */
final class Audioplayer_Activity$19
        implements Runnable
{
    final Audioplayer_Activity this$0;

    Audioplayer_Activity$19(Audioplayer_Activity activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
