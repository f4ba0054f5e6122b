/*
 * Robolectric tests for starting and closing the clock on power events. While KEY.ACLaunchable is
 * on, a PowerConnectReceiver listens for ACTION_POWER_DISCONNECTED when the clock is running. It
 * listens for ACTION_POWER_CONNECTED once the clock stops or after boot, and each such broadcast
 * starts ClockLaunch with a flag extra. The tests find the receiver through Robolectric's list of
 * registered receivers and send broadcasts through Host. They idle the main looper before checking
 * results, so that pending deliveries run first.
 */
package com.melteto.LargeDigitalClock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The receiver lives in a static field, which can carry one over from an earlier test, so
        // it is cleared. The sticky battery broadcast reports USB power, which the dialog test
        // later expects as plugSource.
        ClockLaunch.powerConnectReceiver = null;
        Host.battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** the action the power receiver is registered for, or null */
    static String registeredAction() {
        // Only the first PowerConnectReceiver found counts, and only its filter's first action is
        // read. Null means none is registered, which is what tests expect after unregistering.
        for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof PowerConnectReceiver) return wrapper.intentFilter.getAction(0);
        }
        return null;
    }

    static Intent startedClock() {
        // Each call consumes the recorded start, so a second call checks a later start; the test
        // fails if nothing, or another activity, was started.
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ClockLaunch.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static CheckBox openBatteryDialog(ClockLaunch clock) {
        clock.findViewById(R.id.batteryButton).performClick();
        // Idling for zero time runs the pending fragment transaction, so findFragmentByTag can see
        // the dialog.
        Host.idleFor(0);
        DialogFragment dialog = (DialogFragment) clock.getSupportFragmentManager().findFragmentByTag("battery");
        return dialog.getDialog().findViewById(R.id.powerConnectCheckbox);
    }

    @Test
    public void batteryDialogStoresACLaunchableAndRegistersReceiver() {
        ClockLaunch clock = Host.launch().get();
        CheckBox checkBox = openBatteryDialog(clock);
        assertFalse(checkBox.isChecked());
        // From its unchecked default the click turns the option on; because the clock is running,
        // the receiver waits for the unplug action.
        checkBox.performClick();
        assertTrue(prefs.getBoolean(KEY.ACLaunchable, false));
        assertEquals(Intent.ACTION_POWER_DISCONNECTED, registeredAction());
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, ClockLaunch.powerConnectReceiver.plugSource);

        // Reopening the dialog reads the checkbox back from the stored pref, and the second click
        // undoes both effects.
        checkBox = openBatteryDialog(clock);
        assertTrue(checkBox.isChecked());
        checkBox.performClick();
        // A default of true makes this fail unless false was actually stored.
        assertFalse(prefs.getBoolean(KEY.ACLaunchable, true));
        assertNull(registeredAction());
    }

    @Test
    public void powerStartsStoppedClockAndUnplugClosesResumedClock() {
        // commit writes at once, so the launched clock already sees the option on.
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).putBoolean(KEY.ACLaunchable, true).commit();
        ActivityController<ClockLaunch> controller = Host.launch();
        assertEquals(Intent.ACTION_POWER_DISCONNECTED, registeredAction());
        // Once stopped, the clock swaps the receiver to wait for power being connected.
        controller.pause().stop();
        assertEquals(Intent.ACTION_POWER_CONNECTED, registeredAction());

        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idleFor(0);
        Intent started = startedClock();
        assertTrue(started.getBooleanExtra(Host.app().getPackageName() + ".powerPlugged", false));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // the system hands the intent to the running single-task clock
        controller.newIntent(started).restart().start().resume();
        assertFalse(controller.get().isFinishing());
        assertEquals(Intent.ACTION_POWER_DISCONNECTED, registeredAction());

        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.idleFor(0);
        started = startedClock();
        assertTrue(started.getBooleanExtra(Host.app().getPackageName() + ".powerUnplugged", false));
        // Delivering the unplug intent to the clock makes it finish itself.
        controller.pause().newIntent(started);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void nothingIsRegisteredWithACLaunchableOff() {
        ActivityController<ClockLaunch> controller = Host.launch();
        controller.pause().stop();
        assertNull(registeredAction());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idleFor(0);
        // With no receiver, the connect broadcast records no started activity.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void bootRegistersReceiverSoPowerStartsClock() {
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).putBoolean(KEY.ACLaunchable, true).commit();
        // Boot completion alone, with no activity launched, registers the receiver for the connect
        // action.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleFor(0);
        assertEquals(Intent.ACTION_POWER_CONNECTED, registeredAction());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idleFor(0);
        assertTrue(startedClock().getBooleanExtra(Host.app().getPackageName() + ".powerPlugged", false));
    }

    @Test
    public void bootRegistersNothingWithACLaunchableOff() {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleFor(0);
        assertNull(registeredAction());
    }
}
