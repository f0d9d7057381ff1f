/*
 * A LinearLayout that, when built from XML, reads a duration attribute (300 if absent) and loads
 * the fade animation resource. The hideListener sets the panel to GONE once an animation it is
 * attached to finishes. SavedState carries a single int through the view's saved-state parcel,
 * after the parent's own state.
 */
package com.renverix.Taylor.Swift;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrSet) 
	{
		super (context, attrSet);
		  
		// The attributes must be read before the TypedArray is recycled, because a recycled array
		// cannot be used again.
		TypedArray ta = context.obtainStyledAttributes(attrSet, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent.
		duration = ta.getInt(R.styleable.SlidingPanel_duration, 300);
		ta.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Visibility changes only in onAnimationEnd, so the panel stays visible while the animation
	 * plays and then leaves the layout, since GONE takes no space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {
		}	
		public void onAnimationStart(Animation animation) {
		}
	};

    /**
     * The parent state is always written first and the int after it, so the Parcel constructor
     * must read them in that same order.
     */
    static class SavedState extends BaseSavedState 
    {
        int savedValue;
  
        private SavedState(Parcel in) 
        {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) 
        {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }
   
        /**
         * Parcelable needs this static CREATOR to rebuild instances, and one or an array of them,
         * from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() 
        {
            public SavedState createFromParcel(Parcel in) 
            {
                return new SavedState(in);
            }
         
            public SavedState[] newArray(int size) 
            {
                return new SavedState[size];
            }
        };
    }
}
