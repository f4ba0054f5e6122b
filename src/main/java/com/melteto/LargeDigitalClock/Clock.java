/*
 * Shared clock constants (size ratios, date and time patterns, saver modes with their icons and
 * preference keys, orientation codes) plus a lookup that turns a font choice into a Typeface.
 * Several arrays run in parallel and are indexed by the same small integers as the related
 * constants.
 */
package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;

final class Clock {
	private static final boolean DBG = BuildConfig.DEBUG & false;
	private static final String TAG = "Clock";

	static final float DATE_SIZE_TYP = 0.5f;
	static final float DATE_MAX_SIZE_RATIO = 0.33f;
	static final float HRMIN_SIZE_RATIO = 1.0f;
	static final float SECOND_SIZE_RATIO = 0.33f;
	static final float AMPM_SIZE_RATIO = 0.3f;
	static final float GLOW_SPREAD_TYP = 0.5f;
	static final float OUTLINE_WIDTH_TYP = 0.05f;
	static final float CLOCK_SIZE_TYP = 0.67f;
	static final float CLOCK_POS_X = 0.5f, CLOCK_POS_Y = 0.5f;
	static final float CLOCK_MOVE_STEP = 0.2f;

	/**
	 * In Java date-format pattern letters, HH is a zero-padded 24-hour hour, h an unpadded 12-hour
	 * hour, EEE a short weekday name, ss the seconds and aa the AM/PM marker.
	 */
	static final String HR24MIN_FORMAT = "HH:mm";
	static final String HR12MIN_FORMAT = "h:mm";
	static final String WEEKDAY_FORMAT = "EEE";
	static final String SECOND_FORMAT = "ss";
	static final String AMPM_FORMAT = "aa";

	static final String DATE_SEPARATOR = ",  ";

	static final int SAVER_MODE_SCREEN_ON = 0;
	static final int SAVER_MODE_SLEEP = 1;
	static final int SAVER_MODE_NORMAL = 2;
	static final int SAVER_MODE_NIGHT = 3;

	static final float BRIGHTNESS_TYP = 0.5f;
	static final float DEF_NIGHT_BRIGHTNESS = 0.05f;

	static final int[] SCREEN_ORIENTATIONS = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,  // 0 - Unspecified
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,           // 1 - Portrait
		            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,   // 2 - Reverse Portrait
	            	ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,          // 3 - Landscape
		            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}; // 4 - Reverse Landscape
	/**
	 * Both arrays are indexed by the SAVER_MODE_ values above (0 screen-on, 1 sleep, 2 normal, 3
	 * night), so their order must match those constants.
	 */
	static final int[] SAVER_MODE_ICONS = { R.drawable.ic_screen_on, R.drawable.ic_sleep, R.drawable.ic_sun, R.drawable.ic_night };
	static final String[] SAVER_MODE_KEYS = { KEY.screenOnBrightness, KEY.sleepBrightness, KEY.normalBrightness, KEY.nightBrightness };

	/**
	 * Both arrays list the same ten layouts in the same order and differ only in the spaces around
	 * numeric separators, so one inner index means the same layout in either.
	 */
	static final String[] DATE_FORMAT1 = {"MMMM d", "d MMMM", "MMM d", "d MMM", "M/dd", "dd/M", "M-dd", "dd-M", "M.dd", "dd.M"};
	static final String[] DATE_FORMAT2 = {"MMMM d", "d MMMM", "MMM d", "d MMM", "M / dd", "dd / M", "M - dd", "dd - M", "M . dd", "dd . M"};

	/**
	 * The outer index picks the separator spacing: entries 0 to 3 use the compact patterns and
	 * entries 4 to 21 use the spaced ones.
	 */
	static final String [][] DATE_FORMATS = {
			DATE_FORMAT1, DATE_FORMAT1, DATE_FORMAT1, DATE_FORMAT1, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2,
			DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2, DATE_FORMAT2,
			DATE_FORMAT2, DATE_FORMAT2
	};

	private static final Typeface [] TYPEFACE = {Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF};
	private static final int [] FONT_STYLES = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC};

	static Typeface GetTypeface(Context context, int index, boolean bold, boolean italic) {
		Typeface typeface;
		// Packs the choice as index*4 + bold(1) + italic(2), which matches the FONT_STYLES order.
		// For example, index 2 with bold only gives 9, which is SANS_SERIF in BOLD.
		int i = (index << 2) + (bold  ? 1 : 0) + (italic  ? 2 : 0);
		// Indexes 0 to 3 are built-in families. From index 4 the same formula indexes the
		// fontFamily asset list at i - 16, so that list holds four entries per family; index 4
		// with italic gives i 18, which is asset 2.
		if (i < 16) {
			typeface = Typeface.create(TYPEFACE[index], FONT_STYLES[i & 3]);
		} else {
			try {
				String[] fontAssets = context.getResources().getStringArray(R.array.fontFamily);
				typeface = Typeface.createFromAsset(context.getAssets(), fontAssets[i - 16]);
			} catch (Resources.NotFoundException ignored) {
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			}
		}
		return typeface;
	}
}
