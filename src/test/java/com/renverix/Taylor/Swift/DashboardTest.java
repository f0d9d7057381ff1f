/*
 * Checks the launcher and a few small UI pieces under Robolectric. The launcher's first section
 * must open the audio player, and its share menu must offer plain text through a chooser. The grid
 * layout manager raises its column count to fit the width. The sliding panel and the checkbox
 * preference take their settings. The animation starter skips a view that is GONE. The sound
 * receiver must be declared.
 */
package com.renverix.Taylor.Swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void launcherListsSectionsAndStartsShareAndSection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        TextView section = (TextView) recycler.getChildAt(0);
        assertEquals("Audio Player", section.getText().toString());

        section.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Only the class name is compared, built from the package name, so the target's extras are
        // not checked here.
        assertEquals(activity.getPackageName() + ".Audioplayer_Activity",
                opened.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the send intent is the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenRaisesColumnsToKeepTheIdealWidth() {
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        // Two is the base column count that the screen width is divided by.
        ColumnGridLayoutManager manager =
                new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        recycler.setLayoutManager(manager);
        recycler.layout(0, 0, 1800, 600);
        // screen 1200 over 2 columns gives 600; a view of 1800 holds 3 of them
        manager.onAttachedToWindow(recycler);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void controlsInflateAndTheReceiverIsDeclared() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The duration attribute is read into a private field, which is checked by reflection.
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        View item = View.inflate(context, preference.getLayoutResource(), null);
        TextView title = item.findViewById(android.R.id.title);
        // The title is long enough to wrap, and binding must lift the line limit to
        // Integer.MAX_VALUE.
        preference.setTitle("A title long enough to need more than one line");
        preference.onBindViewHolder(
                android.support.v7.preference.PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The starter runs the animation on a visible view. On the GONE view it leaves no
        // animation set.
        new ViewAnimationStarter(title, fade).run();
        assertEquals(fade, title.getAnimation());
        item.setVisibility(View.GONE);
        new ViewAnimationStarter(item, fade).run();
        assertNull(item.getAnimation());

        // getReceiverInfo throws for an undeclared component, so a missing manifest entry fails
        // this call.
        assertNotNull(context.getPackageManager().getReceiverInfo(
                new ComponentName(context, SoundboardIntentReceiver.class), 0));
    }
}
