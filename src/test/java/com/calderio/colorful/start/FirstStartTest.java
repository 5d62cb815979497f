/*
 * Walks LaunchActivity's first-start privacy dialog in a single test, so that each launch sees
 * what the one before it left behind. Exit finishes the screen and opens nothing. A second launch
 * shows the dialog again, and its first clickable span opens the privacy policy with ACTION_VIEW.
 * Agree hides the dialog and starts MainActivity exactly one second later. A fourth launch after
 * agreeing shows no new dialog and reaches MainActivity after one second.
 */
package com.calderio.colorful.start;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.LaunchActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The privacy dialog of the first start, its exit, link and agree, and later starts
 * going straight on to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void privacyDialogIsAskedUntilAgreedThenSkipped() throws Exception {
        Host.prepare();

        // Exit: the launcher screen closes and nothing else opens.
        LaunchActivity exited = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_exit).performClick();
        // Two seconds of looper time let any delayed start run, so the null check below also
        // covers a start posted after the click.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(exited.isFinishing());
        assertNull(shadowOf(exited).getNextStartedActivity());

        // Started again, the dialog comes back; its link opens the privacy policy.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_con);
        // The policy link is a ClickableSpan in the dialog text; calling onClick on the first one
        // stands for tapping it.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        Intent web = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example/download_Custom/brand-d/PrivacyPolicy/", web.getDataString());

        // Agree: MainActivity opens one second later.
        dialog.findViewById(R.id.tv_cof).performClick();
        assertFalse(dialog.isShowing());
        // 999 ms after agreeing nothing has started; one more millisecond makes 1000 ms and
        // MainActivity starts, so the delay is exactly one second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(launch).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // A later start shows no dialog and goes on to MainActivity.
        int shown = ShadowDialog.getShownDialogs().size();
        LaunchActivity later = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The number of shown dialogs is the same before and after this launch, so it showed none.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // This launch also starts MainActivity after one second, with no agree click.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
