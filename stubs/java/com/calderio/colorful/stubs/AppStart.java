/*
 * The start (README): runs the app under Robolectric, which stands in for the phone, as a first
 * start would: the privacy dialog is agreed to, MainActivity opens, and what the main screen shows
 * is printed and saved as target/main-screen.png. Run with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calderio.colorful.stubs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.LaunchActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String[] STATES = {"disconnected", "connecting", "connected", "disconnecting", "idle", "reading"};

    @Test
    public void start() throws Exception {
        Host.start();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("Privacy dialog shown: " + privacy.isShowing());
        privacy.findViewById(R.id.tv_cof).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("Agreed; opening " + next.getComponent().getShortClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));

        System.out.println("Tabs:");
        int[] tabs = {R.id.id_tv_color_change, R.id.id_tv_mode, R.id.id_tv_music, R.id.id_tv_l_music,
                R.id.id_tv_streaming, R.id.id_tv_timing};
        for (int id : tabs) {
            View tab = main.findViewById(id);
            if (((View) tab.getParent()).getVisibility() == View.VISIBLE) {
                System.out.println("  " + ((TextView) tab).getText());
            }
        }
        System.out.println("Groups and devices:");
        for (DeviceGroupBean group : CommonControl.getInstance().getDeviceGroupBeanList()) {
            System.out.println("  " + group.getGroupName() + (group.isSelected() ? " (selected)" : ""));
            for (DeviceBean device : group.getDeviceList()) {
                System.out.println("    " + device.getDeviceName() + " " + device.getAddress() + " "
                        + STATES[device.getState()]);
            }
        }

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
