/*
 * Launches ClockLaunch under Robolectric and checks what it shows and stores: which clock parts
 * are visible, the battery button, movement on minute changes, pausing while the display is off,
 * the tap menu and its timeout, the screen saver modes, the alarm button, preference version
 * handling, the ad consent form and interstitial, and state kept across recreation. setUp gives
 * every test a 45% unplugged battery, a cleared static receiver and the default preferences.
 * Minute changes are forced by setting clock.date back one minute before letting time pass with
 * Host.idleFor, so the timing assertions depend on the clock's own delays.
 */
package com.melteto.LargeDigitalClock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.google.ads.mediation.admob.AdMobAdapter;
import android.app.AlertDialog;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets drawnPixels render real glyphs into a bitmap and read them back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockLaunchTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // ClockLaunch keeps its power receiver in a static field; clearing it stops one test's
        // receiver from carrying into the next.
        ClockLaunch.powerConnectReceiver = null;
        // Level 45 with plug type 0, which showsClockWithMenuAndBatteryAtStart reads back as "45%"
        // with the plain battery icon.
        Host.battery(45, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /**
     * The resource id the drawable was inflated from, so icons are compared by id rather than by
     * pixels.
     */
    static int iconOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static int visibility(ClockLaunch clock, int id) {
        return clock.findViewById(id).getVisibility();
    }

    /** pixels of the clock view that differ from its background */
    static int drawnPixels(ClockLaunch clock) {
        View view = clock.clockView;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        // Samples every second pixel in each direction, about a quarter of the view, and counts
        // any non-black pixel, which relies on the default black background.
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2)
                if (bitmap.getPixel(x, y) != Color.BLACK) count++;
        return count;
    }

    @Test
    public void showsClockWithMenuAndBatteryAtStart() {
        ClockLaunch clock = Host.launch().get();
        // With AM/PM on by default the hour format is the 12-hour h:mm.
        assertEquals("h:mm", clock.hrMinFormat);
        assertTrue(clock.hrMinView.isVisible() && clock.secondView.isVisible() && clock.AMPMView.isVisible()
                && clock.dateView.isVisible());
        // The box text keeps the real hour digits but shows the minutes as 88, which the pattern
        // pins down.
        assertTrue(clock.hrMinView.getBoxText().matches("\\d{1,2}:88"));
        // More than 1000 sampled pixels, roughly 4000 real ones, shows the digits were actually
        // drawn.
        assertTrue(drawnPixels(clock) > 1000);
        // full date and every icon while the start menu shows
        assertEquals(View.VISIBLE, visibility(clock, R.id.settingButton));
        TextView battery = clock.findViewById(R.id.batteryButton);
        assertEquals("45%", battery.getText().toString());
        assertEquals(R.drawable.ic_battery, iconOf(battery.getCompoundDrawables()[2]));
    }

    @Test
    public void hidesAMPMSecondsAndDateAsStored() {
        // Writing the current prefVersion first keeps the version check from clearing the other
        // values written here.
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).putBoolean(KEY.hasAMPM, false)
                .putBoolean(KEY.hasSecond, false).putBoolean(KEY.hasDate, false).putBoolean(KEY.hasWeekday, false)
                .putInt(KEY.fontId, 4).putInt(KEY.backColor, Color.BLUE).commit();
        ClockLaunch clock = Host.launch().get();
        // AM/PM off gives the 24-hour HH:mm format.
        assertEquals("HH:mm", clock.hrMinFormat);
        assertFalse(clock.AMPMView.isVisible() || clock.secondView.isVisible());
        // the start menu shows the full date anyway; closing it hides the date
        assertTrue(clock.dateView.isVisible());
        // 3000 ms outlasts the start menu; tapOpensMenuAndSecondTapOrDelayClosesIt shows it closes
        // between 2900 and 3100 ms.
        Host.idleFor(3000);
        assertFalse(clock.dateView.isVisible());
        assertTrue(clock.hrMinView.isVisible());
    }

    @Test
    public void batteryButtonFollowsLevelAndPlug() {
        // Plugged into AC, the icon becomes the flash variant.
        Host.battery(45, BatteryManager.BATTERY_PLUGGED_AC);
        ClockLaunch clock = Host.launch().get();
        TextView battery = clock.findViewById(R.id.batteryButton);
        assertEquals(R.drawable.ic_battery_flash, iconOf(battery.getCompoundDrawables()[2]));
        // The button follows the new state within one second, without a relaunch.
        Host.battery(50, 0);
        Host.idleFor(1000);
        assertEquals("50%", battery.getText().toString());
        assertEquals(R.drawable.ic_battery, iconOf(battery.getCompoundDrawables()[2]));
        // A battery broadcast without level extras makes the button show "??" instead of a
        // percentage.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Host.idleFor(1000);
        assertEquals("??", battery.getText().toString());
    }

    @Test
    public void clockMovesOnEachMinuteChangeAfterTheFirst() {
        ClockLaunch clock = Host.launch().get();
        PointF start = clock.hrMinView.getTextPosition();
        // Backdating the drawn time by a minute makes the next tick see a minute change.
        clock.date = new Date(System.currentTimeMillis() - 60000);
        Host.idleFor(1100);
        // The first minute change leaves the clock where it is.
        assertEquals(start, clock.hrMinView.getTextPosition());
        clock.date = new Date(System.currentTimeMillis() - 60000);
        Host.idleFor(1100);
        // The second minute change moves it.
        assertNotEquals(start, clock.hrMinView.getTextPosition());
    }

    @Test
    public void clockStaysWhenNotMovable() {
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).putBoolean(KEY.clockMovable, false).commit();
        ClockLaunch clock = Host.launch().get();
        PointF start = clock.hrMinView.getTextPosition();
        // Three minute changes, more than the two that move a movable clock.
        for (int i = 0; i < 3; i++) {
            clock.date = new Date(System.currentTimeMillis() - 60000);
            Host.idleFor(1100);
        }
        assertEquals(start, clock.hrMinView.getTextPosition());
    }

    @Test
    public void clockPausesWhileScreenIsOff() {
        ClockLaunch clock = Host.launch().get();
        Display display = clock.getWindowManager().getDefaultDisplay();
        // Display off: after 2 s to settle, the drawn Date stays the same object for the next 3 s,
        // so no tick replaces it.
        shadowOf(display).setState(Display.STATE_OFF);
        Host.idleFor(2000);
        Date drawn = clock.date;
        Host.idleFor(3000);
        assertSame(drawn, clock.date);
        shadowOf(display).setState(Display.STATE_ON);
        // With the display back on, a new Date appears within 2.1 s.
        Host.idleFor(2100);
        assertNotSame(drawn, clock.date);
    }

    @Test
    public void tapOpensMenuAndSecondTapOrDelayClosesIt() {
        // Even with the setting icon turned off, the start menu shows it; once the menu closes it
        // is INVISIBLE while the alarm icon stays VISIBLE.
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).putBoolean(KEY.hasSettingIcon, false).commit();
        ClockLaunch clock = Host.launch().get();
        assertEquals(View.VISIBLE, visibility(clock, R.id.settingButton));
        Host.idleFor(3000);
        assertEquals(View.INVISIBLE, visibility(clock, R.id.settingButton));
        assertEquals(View.VISIBLE, visibility(clock, R.id.alarmButton));

        View clockLayout = clock.findViewById(R.id.clockLayout);
        // The first tap opens the menu, the second closes it, and the third opens it again, after
        // which it closes by itself between 2900 and 3100 ms.
        clockLayout.performClick();
        assertEquals(View.VISIBLE, visibility(clock, R.id.settingButton));
        clockLayout.performClick();
        assertEquals(View.INVISIBLE, visibility(clock, R.id.settingButton));
        clockLayout.performClick();
        Host.idleFor(2900);
        assertEquals(View.VISIBLE, visibility(clock, R.id.settingButton));
        Host.idleFor(200);
        assertEquals(View.INVISIBLE, visibility(clock, R.id.settingButton));
    }

    @Test
    public void screenSaverModesSetBrightnessKeepScreenOnAndIcon() {
        // System brightness 100 of 255, which sleep mode applies as 100 / 255f, about 0.39.
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<ClockLaunch> controller = Host.launch();
        ClockLaunch clock = controller.get();
        ImageButton saver = clock.findViewById(R.id.screenSaverButton);
        assertEquals(R.drawable.ic_screen_on, shadowOf(saver.getDrawable()).getCreatedFromResId());
        // The saver menu opens with the brightness bar and the setting icon hidden.
        saver.performClick();
        assertEquals(View.VISIBLE, visibility(clock, R.id.saverModeLayout));
        assertEquals(View.INVISIBLE, visibility(clock, R.id.brightnessBar));
        assertEquals(View.INVISIBLE, visibility(clock, R.id.settingButton));

        // Sleep mode, stored as 1, uses the system brightness and lets the screen turn off.
        clock.findViewById(R.id.sleepModeButton).performClick();
        WindowManager.LayoutParams params = clock.getWindow().getAttributes();
        assertEquals(100 / 255f, params.screenBrightness, 0.01);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(R.drawable.ic_sleep, shadowOf(saver.getDrawable()).getCreatedFromResId());
        assertEquals(1, prefs.getInt(KEY.screenSaverMode, 0));

        // Night mode applies Clock.DEF_NIGHT_BRIGHTNESS when none is stored and keeps the screen
        // on.
        clock.findViewById(R.id.nightModeButton).performClick();
        params = clock.getWindow().getAttributes();
        assertEquals(Clock.DEF_NIGHT_BRIGHTNESS, params.screenBrightness, 0.01);
        assertNotEquals(0, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(R.drawable.ic_night, shadowOf(saver.getDrawable()).getCreatedFromResId());

        // dragging the bar stores the night brightness
        SeekBar bar = clock.findViewById(R.id.brightnessBar);
        // Drag from the middle to 30% of the width; the stored value is progress / 100, so
        // progress 30 stores 0.3, inside the 0.1 to 0.5 range checked below.
        Host.drag(bar, bar.getWidth() / 2f, bar.getWidth() * 0.3f);
        float stored = prefs.getFloat(KEY.nightBrightness, -2f);
        assertEquals(bar.getProgress() / 100f, stored, 1e-6);
        assertTrue(stored > 0.1f && stored < 0.5f);
        assertEquals(stored, clock.getWindow().getAttributes().screenBrightness, 1e-6);

        // Normal mode is stored as 2 and shows the sun icon.
        clock.findViewById(R.id.normalModeButton).performClick();
        assertEquals(R.drawable.ic_sun, shadowOf(saver.getDrawable()).getCreatedFromResId());
        assertEquals(2, prefs.getInt(KEY.screenSaverMode, 0));

        // the saver menu opens the bar on the current mode's brightness
        prefs.edit().putFloat(KEY.normalBrightness, 0.7f).commit();
        saver.performClick();
        // 0.7 times 100 gives progress 70; the bar's tag names the key that a later drag will
        // store.
        assertEquals(70, bar.getProgress());
        assertEquals(KEY.normalBrightness, bar.getTag());

        clock.findViewById(R.id.nightModeButton).performClick();
        // A fresh launch restores night mode's stored brightness and icon from the preferences.
        controller.pause().stop().destroy();
        ClockLaunch again = Host.launch().get();
        assertEquals(stored, again.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(R.drawable.ic_night, shadowOf(((ImageButton) again.findViewById(R.id.screenSaverButton))
                .getDrawable()).getCreatedFromResId());

        // Screen-on mode, stored as 0, hands brightness back to the system with -1, keeps the
        // screen on and closes the saver menu.
        again.findViewById(R.id.screenOnModeButton).performClick();
        params = again.getWindow().getAttributes();
        assertEquals(-1f, params.screenBrightness, 0f);
        assertNotEquals(0, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0, prefs.getInt(KEY.screenSaverMode, -1));
        assertEquals(View.INVISIBLE, visibility(again, R.id.saverModeLayout));
    }

    @Test
    public void alarmButtonOpensAlarmAppOrSaysThereIsNone() {
        ClockLaunch clock = Host.launch().get();
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // clock must fall back to its toast.
        shadowOf(Host.app()).checkActivities(true);
        clock.findViewById(R.id.alarmButton).performClick();
        assertEquals(Host.app().getString(R.string.alarmAppNotFound), ShadowToast.getTextOfLatestToast());

        // Registering an activity for ACTION_SHOW_ALARMS with the default category lets the second
        // click resolve and start it.
        ComponentName alarms = new ComponentName("com.example.alarm", "com.example.alarm.Alarms");
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(alarms);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(alarms, filter);
        clock.findViewById(R.id.alarmButton).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(clock).getNextStartedActivity().getAction());
    }

    @Test
    public void invalidPreferenceVersionClearsAndClosesWithToast() {
        // Version 120 is not accepted: the clock clears every value, writes KEY.VERSION, shows a
        // toast and finishes.
        prefs.edit().putInt(KEY.prefVersion, 120).putInt(KEY.fontId, 4).commit();
        // Only create() runs, since the activity finishes inside it.
        ClockLaunch clock = Robolectric.buildActivity(ClockLaunch.class).create().get();
        assertTrue(clock.isFinishing());
        assertEquals(Host.app().getString(R.string.invalidPrefErr), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(KEY.fontId));
        assertEquals(KEY.VERSION, prefs.getInt(KEY.prefVersion, 0));
    }

    @Test
    public void checkPreferenceVersionClearsMigratesOrKeeps() {
        // With no version stored, everything is cleared, the version becomes 110 and the call
        // returns false.
        prefs.edit().putInt(KEY.fontId, 4).commit();
        assertFalse(ClockLaunch.checkPreferenceVersion(prefs));
        assertFalse(prefs.contains(KEY.fontId));
        assertEquals(110, prefs.getInt(KEY.prefVersion, 0));

        // Version 100 is migrated: screenSaverMode 2 becomes 3, other keys stay, and the version
        // moves to 110.
        prefs.edit().putInt(KEY.prefVersion, 100).putInt(KEY.screenSaverMode, 2).putInt(KEY.fontId, 4).commit();
        assertFalse(ClockLaunch.checkPreferenceVersion(prefs));
        assertEquals(3, prefs.getInt(KEY.screenSaverMode, 0));
        assertEquals(4, prefs.getInt(KEY.fontId, 0));
        assertEquals(110, prefs.getInt(KEY.prefVersion, 0));

        // A second call at 110 changes nothing, so the migration cannot run twice.
        assertFalse(ClockLaunch.checkPreferenceVersion(prefs));
        assertEquals(3, prefs.getInt(KEY.screenSaverMode, 0));

        // Version 99 clears everything and returns true.
        prefs.edit().putInt(KEY.prefVersion, 99).commit();
        assertTrue(ClockLaunch.checkPreferenceVersion(prefs));
        assertFalse(prefs.contains(KEY.fontId));
        assertEquals(110, prefs.getInt(KEY.prefVersion, 0));
    }

    /** counts the interstitials shown through the app's own listener */
    static int shown;

    @Test
    public void consentFormThenInterstitialOnLaterResume() {
        ActivityController<ClockLaunch> controller = Host.launch();
        ClockLaunch clock = controller.get();
        // No interstitial exists until the consent form is answered.
        assertNull(clock.interAd);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form offers two choices; item 1 sends npa set to "1" through the AdMob network
        // extras, and an interstitial loads.
        assertEquals(2, form.getListView().getCount());
        shadowOf(form).clickOnItem(1);
        assertTrue(clock.hasAdMobExtra);
        assertEquals("1", clock.adRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertTrue(clock.interAd.isLoaded());

        shown = 0;
        // Wraps the app's own listener, counting each close while super keeps its behaviour.
        clock.interAd.setAdListener(clock.new InterAdListener() {
            @Override
            public void onAdClosed() {
                shown++;
                super.onAdClosed();
            }
        });
        // A pause and resume shows one interstitial, and another is loaded afterwards.
        controller.pause().resume();
        assertEquals(1, shown);
        assertTrue(clock.interAd.isLoaded());
        // a new intent, as from the power receiver, shows none
        controller.pause().newIntent(new Intent()).resume();
        assertEquals(1, shown);
    }

    @Test
    public void storedConsentSkipsFormAndPersonalizedHasNoExtra() {
        Host.launch();
        // Item 0 stores the consent; the next launch shows no form and adds no AdMob extras.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Reset so that getLatestAlertDialog returns null unless the second launch opens a new
        // dialog.
        ShadowAlertDialog.reset();
        ClockLaunch clock = Host.launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(clock.hasAdMobExtra);
        assertNull(clock.adRequest.getNetworkExtrasBundle(AdMobAdapter.class));
        assertTrue(clock.interAd.isLoaded());
    }

    @Test
    public void closingConsentFormWithoutChoiceLeavesAdsOff() {
        ClockLaunch clock = Host.launch().get();
        // Cancelling gives no choice, so no interstitial is ever created.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idleFor(0);
        assertNull(clock.interAd);
    }

    @Test
    public void subMenuIdAndAdMobExtraSurviveRecreation() {
        ActivityController<ClockLaunch> controller = Host.launch();
        // Both fields are set directly; recreate must carry them through saved state.
        controller.get().subMenuId = 2;
        controller.get().hasAdMobExtra = true;
        controller.recreate();
        assertEquals(2, controller.get().subMenuId);
        assertTrue(controller.get().hasAdMobExtra);
    }
}
