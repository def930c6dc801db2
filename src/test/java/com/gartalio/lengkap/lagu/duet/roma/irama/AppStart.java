package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric from its launcher activity and prints what the screen shows
 * (README: the start command). With -Dtap="entry title" it taps that home entry and prints the screen
 * it opens, with ScreenDevice playing the device around it (the bound AudioService, the services the
 * app starts, the tones' media info). Not part of the test suite (its name matches none of Surefire's
 * patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), main).setup().get();
        print(screen);
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            AdapterView<?> list = screen.findViewById(R.id.home_list);
            for (int i = 0; i < list.getCount(); i++) {
                if (tap.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            System.out.println("tapped \"" + tap + "\" -> " + next);
            if (next != null && next.getComponent() != null) {
                // The device's part (the bound AudioService, started services, media) as on a phone.
                ScreenDevice device = new ScreenDevice(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
                print(device.open(next));
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "   ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
