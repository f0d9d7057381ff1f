/*
 * Runnable that later starts an animation on a view, holding the view only weakly so a queued task
 * does not keep it in memory.
 */
package com.renverix.Taylor.Swift;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    public ViewAnimationStarter( final View view, final Animation animation ) {
        this.viewRef = new WeakReference<View>( view );
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = this.viewRef.get();
        // Nothing happens if the view was garbage-collected or no animation was given.
        if( view != null && !( animation == null ) ) {
            // A view that is GONE is left unanimated.
            if( view.getVisibility() == View.GONE ) return;
            else view.startAnimation( animation );
        }
    }
}
