/*
 * Runs ClockSettings under Robolectric and checks that its check boxes, seek bars, spinners and
 * colour rows write the expected preferences, and that the result intent carries subMenuId and the
 * incoming ad extras back to ClockLaunch, which applies them on return. The picker tests drive
 * ColorPickerView with raw touch events at points computed from its wheel and button fields, so
 * openPicker waits for layout and draws the picker once before any tap reads them. openSettings
 * writes the current prefVersion and starts the screen on sub menu 1, the look menu, as the
 * clock's setting button does.
 */
package com.melteto.LargeDigitalClock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockSettingsTest {
    SharedPreferences prefs;
    String pkg;

    @Before
    public void setUp() {
        // Same start state as ClockLaunchTest: no static receiver and a 45% unplugged battery.
        ClockLaunch.powerConnectReceiver = null;
        Host.battery(45, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        pkg = Host.app().getPackageName();
    }

    /**
     * Down and up at one point 50 ms apart, sent straight to the view, so its touch handling sees
     * a plain tap.
     */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** the settings screen as the clock's setting button starts it */
    ClockSettings openSettings() {
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).commit();
        // Sub menu 1 is the look menu.
        Intent intent = new Intent(Host.app(), ClockSettings.class).putExtra(pkg + ".subMenuId", 1);
        return Robolectric.buildActivity(ClockSettings.class, intent).setup().get();
    }

    /** opens the colour row's picker and draws it, as the screen would */
    static ColorPickerView openPicker(ClockSettings settings, int rowId) {
        // Clicking the row shows the dialog; idling lets it lay out before its size is checked.
        settings.findViewById(rowId).performClick();
        Host.idleFor(0);
        ColorPickerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.colorPickerView);
        assertTrue(picker.getWidth() > 0);
        // One draw onto a throwaway bitmap before any tap.
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        return picker;
    }

    static void tapTick(ColorPickerView picker) {
        // The tick button is centred above the wheel, one and a half button radii beyond its top
        // edge.
        tap(picker, picker.wheelCenterX, picker.wheelCenterY - picker.wheelRadius - picker.btnRadius * 3 / 2);
    }

    @Test
    public void settingsChangeEachSubMenuAndHandBackToClock() {
        prefs.edit().putInt(KEY.prefVersion, KEY.VERSION).commit();
        ActivityController<ClockLaunch> clockController = Host.launch();
        ClockLaunch clock = clockController.get();
        // The clock passes this index in the request intent, so settings opens on the look menu.
        clock.subMenuId = 1;
        clock.findViewById(R.id.settingButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(clock).getNextStartedActivityForResult();
        assertEquals(ClockSettings.class.getName(), request.intent.getComponent().getClassName());
        clockController.pause().stop();

        ClockSettings settings = Robolectric.buildActivity(ClockSettings.class, request.intent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lookMenu).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.clockMenu).getVisibility());
        SeekBar clockSize = settings.findViewById(R.id.clockSize);
        // The default clock size shows as progress 67 on the 100-step bar.
        assertEquals(67, clockSize.getProgress());
        Host.drag(clockSize, clockSize.getWidth() / 2f, clockSize.getWidth() * 0.4f);
        // progress / 100 is the fraction seekChanger stores.
        assertEquals(clockSize.getProgress() / 100f, prefs.getFloat(KEY.clockSize, 0f), 1e-6);

        settings.findViewById(R.id.clockMenuButton).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.clockMenu).getVisibility());
        CheckBox hasSecond = settings.findViewById(R.id.hasSecond);
        assertTrue(hasSecond.isChecked());
        hasSecond.performClick();
        assertFalse(prefs.getBoolean(KEY.hasSecond, true));
        ((Spinner) settings.findViewById(R.id.orientationSpinner)).setSelection(3);
        Host.idleFor(0);
        assertEquals(3, prefs.getInt(KEY.clockOrientation, 0));

        settings.findViewById(R.id.iconMenuButton).performClick();
        settings.findViewById(R.id.hasAlarmIcon).performClick();
        assertFalse(prefs.getBoolean(KEY.hasAlarmIcon, true));

        // Back finishes with the result set by the last showSubMenu call, here sub menu 2, the
        // icons.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        ShadowActivity shadowSettings = shadowOf(settings);
        assertEquals(Activity.RESULT_OK, shadowSettings.getResultCode());
        Intent result = shadowSettings.getResultIntent();
        assertEquals(2, result.getIntExtra(pkg + ".subMenuId", -1));
        // The clock sent adMobInited as false, and it comes back unchanged.
        assertFalse(result.getBooleanExtra(pkg + ".adMobInited", true));

        clockController.restart().start();
        // The result is delivered between start and resume, the order the framework uses.
        shadowOf(clock).receiveResult(request.intent, Activity.RESULT_OK, result);
        clockController.resume();
        assertEquals(2, clock.subMenuId);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, clock.getRequestedOrientation());
        assertFalse(clock.secondView.isVisible());
        // Once the menu times out, the alarm icon is hidden as stored while the setting icon
        // stays.
        Host.idleFor(3000);
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.alarmButton).getVisibility());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.settingButton).getVisibility());
    }

    @Test
    public void upAlsoHandsBackTheAdValuesAsTheyCame() {
        // Ad extras the settings screen never reads; they must come back as sent.
        Intent intent = new Intent(Host.app(), ClockSettings.class).putExtra(pkg + ".subMenuId", 2)
                .putExtra(pkg + ".adMobInited", true).putExtra(pkg + ".hasAdMobExtra", true);
        ClockSettings settings = Robolectric.buildActivity(ClockSettings.class, intent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iconMenu).getVisibility());
        // Up returns true and finishes; the result was already set when the icons sub menu was
        // shown.
        assertTrue(settings.onSupportNavigateUp());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(2, result.getIntExtra(pkg + ".subMenuId", -1));
        assertTrue(result.getBooleanExtra(pkg + ".adMobInited", false));
        assertTrue(result.getBooleanExtra(pkg + ".hasAdMobExtra", false));
    }

    @Test
    public void colorPickerReturnsPickedHueSaturationValueAndAlpha() {
        ClockSettings settings = openSettings();
        ColorPickerView picker = openPicker(settings, R.id.clockColor);
        // An unset clock colour opens as white.
        assertEquals(Color.WHITE, picker.getSelectColor());
        // A tap on the colour ring at 120 degrees picks hue 120 at full saturation and value, pure
        // green.
        double angle = Math.toRadians(120);
        tap(picker, picker.wheelCenterX + (float) (picker.ringRadius * Math.cos(angle)),
                picker.wheelCenterY + (float) (picker.ringRadius * Math.sin(angle)));
        assertEquals(Color.GREEN, picker.getSelectColor());
        // A tap at the centre of the square gives saturation and value 0.5 at the current hue.
        tap(picker, picker.wheelCenterX, picker.wheelCenterY);
        SeekBar alphaBar = ShadowDialog.getLatestDialog().findViewById(R.id.colorAlphaBar);
        Host.drag(alphaBar, alphaBar.getWidth() * 0.2f, alphaBar.getWidth() / 2f);
        // The bar counts transparency: alpha = (100 - progress) * 255 / 100, rounded, so progress
        // 40 gives 153.
        int alpha = (int) ((100 - alphaBar.getProgress()) * 255 / 100f + 0.5f);
        assertTrue(alpha < 255);
        // The tick stores the colour and dismisses the dialog.
        tapTick(picker);
        int expected = Color.HSVToColor(alpha, new float[]{120f, 0.5f, 0.5f});
        assertEquals(expected, prefs.getInt(KEY.clockColor, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void colorPickerOpensOnStoredColourAndButtonSelectsOnlyWhenPressStaysOnIt() {
        // Alpha 0x80, 128 of 255, shows as progress 50 on the alpha bar.
        prefs.edit().putInt(KEY.backColor, 0x80FF0000).commit();
        ClockSettings settings = openSettings();
        ColorPickerView picker = openPicker(settings, R.id.backColor);
        SeekBar alphaBar = ShadowDialog.getLatestDialog().findViewById(R.id.colorAlphaBar);
        assertEquals(50, alphaBar.getProgress());
        assertEquals(0x80FF0000, picker.getSelectColor());
        // a press that starts in the square and is dragged out of it is clamped to its edge
        long t = SystemClock.uptimeMillis();
        // Down at the square's centre, up 0.7 radius to the left, outside the square: the point is
        // clamped to the left edge, giving saturation 0 and value 0.5, grey 0x808080 with the
        // alpha kept.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.wheelCenterX, picker.wheelCenterY, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP,
                picker.wheelCenterX - picker.wheelRadius * 0.7f, picker.wheelCenterY, 0));
        assertEquals(0x80808080, picker.getSelectColor());
        // a press that leaves the button selects nothing
        float buttonY = picker.wheelCenterY - picker.wheelRadius - picker.btnRadius * 3 / 2;
        // A press on the tick released over the square stores nothing and leaves the dialog open.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.wheelCenterX, buttonY, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, picker.wheelCenterX, picker.wheelCenterY, 0));
        assertEquals(0x80FF0000, prefs.getInt(KEY.backColor, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A full tap on the tick stores the clamped grey.
        tapTick(picker);
        assertEquals(0x80808080, prefs.getInt(KEY.backColor, 0));
    }

    @Test
    public void listsShowFontsFormatsAndOrientations() {
        ClockSettings settings = openSettings();
        Spinner fonts = settings.findViewById(R.id.fontSpinner);
        String[] names = settings.getResources().getStringArray(R.array.fontNames);
        // One row per font name.
        assertEquals(names.length, fonts.getAdapter().getCount());
        int[] sizes = settings.getResources().getIntArray(R.array.fontSizes);
        for (int i = 0; i < names.length; i++) {
            TextView row = (TextView) fonts.getAdapter().getView(i, null, fonts);
            assertEquals(names[i], row.getText().toString());
            // Text size is the row height scaled by the font's pair in fontSizes, sizes[2i] /
            // sizes[2i+1]; a pair 3, 4 on a 100 px row gives 75.
            assertEquals(sizes[2 * i] * row.getLayoutParams().height / sizes[2 * i + 1], row.getTextSize(), 0.5f);
            assertNotNull(row.getTypeface());
        }
        // Font 4's typeface differs from the default one.
        Typeface assetFont = ((TextView) fonts.getAdapter().getView(4, null, fonts)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, assetFont);

        Spinner formats = settings.findViewById(R.id.formatSpinner);
        // With the stored font 0 the list is DATE_FORMAT1, each row showing the current date in
        // its format.
        for (int i = 0; i < Clock.DATE_FORMAT1.length; i++) {
            TextView row = (TextView) formats.getAdapter().getView(i, null, formats);
            assertEquals(new SimpleDateFormat(Clock.DATE_FORMAT1[i]).format(new Date()), row.getText().toString());
        }

        Spinner orientations = settings.findViewById(R.id.orientationSpinner);
        int[] icons = {R.drawable.ic_orientation_any, R.drawable.ic_portrait, R.drawable.ic_reverse_portrait,
                R.drawable.ic_landscape, R.drawable.ic_reverse_landscape};
        for (int i = 0; i < icons.length; i++) {
            // Drop-down rows show each orientation's icon on the left of its name.
            TextView row = (TextView) orientations.getAdapter().getDropDownView(i, null, orientations);
            assertEquals(settings.getResources().getStringArray(R.array.orientationNames)[i], row.getText().toString());
            assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        }
        // A recycled row whose height is wrap-content still gets an iconSize icon.
        TextView wrapped = new TextView(settings);
        wrapped.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView row = (TextView) orientations.getAdapter().getDropDownView(0, wrapped, orientations);
        // The icon is sized from R.dimen.iconSize, not from the row's height.
        assertEquals(settings.getResources().getDimensionPixelSize(R.dimen.iconSize), row.getCompoundDrawables()[0].getBounds().width());
    }

    @Test
    public void formatListFollowsTheFontAndKeepsTheStoredFormat() {
        // Stored format 5 must stay selected across the font change.
        prefs.edit().putInt(KEY.formatId, 5).commit();
        ClockSettings settings = openSettings();
        Spinner fonts = settings.findViewById(R.id.fontSpinner);
        Spinner formats = settings.findViewById(R.id.formatSpinner);
        assertEquals(5, formats.getSelectedItemPosition());
        // Choosing font 4 stores it and rebuilds the list from DATE_FORMAT2.
        fonts.setSelection(4);
        Host.idleFor(0);
        assertEquals(4, prefs.getInt(KEY.fontId, 0));
        FormatAdapter adapter = (FormatAdapter) formats.getAdapter();
        assertEquals(4, adapter.fontId);
        assertEquals(Clock.DATE_FORMAT2[5], adapter.getItem(5));
        // The new adapter keeps position 5 selected, and formatId stays 5.
        assertEquals(5, formats.getSelectedItemPosition());
        assertEquals(5, prefs.getInt(KEY.formatId, 0));
    }
}
