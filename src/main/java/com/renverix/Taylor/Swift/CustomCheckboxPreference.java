/*
 * Checkbox preference whose title can wrap over several lines; the constructors only pass their
 * arguments to the library class. After the library binds the row, the title view is found by the
 * platform id and its single-line setting is turned off, so long titles wrap instead of being cut
 * off.
 */
package com.renverix.Taylor.Swift;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleTextView
                = (TextView) holder.findViewById(android.R.id.title);
        if (null != titleTextView) {
            titleTextView.setSingleLine(false);
        }
    }
}
