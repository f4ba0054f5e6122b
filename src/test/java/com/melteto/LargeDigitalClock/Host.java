package com.melteto.LargeDigitalClock;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: what Android itself sends or does.
 */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** the system's sticky ACTION_BATTERY_CHANGED */
    static void battery(int level, int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** the launcher starting the app through the manifest's MAIN/LAUNCHER intent */
    static ActivityController<ClockLaunch> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(ClockLaunch.class, launcher).setup();
    }

    /** the clock advancing */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
