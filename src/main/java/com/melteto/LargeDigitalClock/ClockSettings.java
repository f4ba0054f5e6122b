/*
 * Loads each stored clock option into its widget and writes every change straight back to the
 * default SharedPreferences. onCreate walks parallel arrays of view ids, keys and defaults, and
 * tags each widget with its key or array index so that one shared listener per widget kind knows
 * what to store. The sub menu to show arrives as an intent extra and is echoed into the result
 * intent, which also carries every incoming extra back unchanged. Choosing a font rebuilds the
 * date format list, because the format rows are drawn in that font. onCreate must assign
 * formatSpinner before setFormatAdapter uses it.
 */
package com.melteto.LargeDigitalClock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

/**
 * Settings screen started by ClockLaunch's setting button.
 * Three sub menus (clock, look, icons); every change is stored at once under the KEY names that
 * ClockLaunch reads, with the same defaults.
 */
public class ClockSettings extends AppCompatActivity {
    static final private String TAG = "ClockSettings";

    // sub menus and the buttons that show them, in subMenuId order: 0 clock, 1 look, 2 icons
    private static final int[] SUB_MENU_IDS = {R.id.clockMenu, R.id.lookMenu, R.id.iconMenu};
    /**
     * A button's position here becomes its tag and so the sub menu index it shows; reordering one
     * array without the other shows the wrong menu.
     */
    private static final int[] SUB_MENU_BUTTON_IDS = {R.id.clockMenuButton, R.id.lookMenuButton, R.id.iconMenuButton};

    // check boxes; each is on by default except outlineOnly
    private static final int[] CHECK_IDS = {R.id.hasSecond, R.id.hasAMPM, R.id.hasDate, R.id.hasWeekday,
            R.id.clockMovable, R.id.outlineOnly, R.id.hasSettingIcon, R.id.hasAlarmIcon,
            R.id.hasScreenSaverIcon, R.id.hasBatteryIcon};
    /**
     * Matched to CHECK_IDS entry by entry: the key at index i becomes the tag of the box at index
     * i.
     */
    private static final String[] CHECK_KEYS = {KEY.hasSecond, KEY.hasAMPM, KEY.hasDate, KEY.hasWeekday,
            KEY.clockMovable, KEY.outlineOnly, KEY.hasSettingIcon, KEY.hasAlarmIcon,
            KEY.hasScreenSaverIcon, KEY.hasBatteryIcon};

    // seek bars; progress is value times max
    private static final int[] SEEK_IDS = {R.id.clockSize, R.id.dateSize, R.id.brightness, R.id.glowSpread,
            R.id.outlineWidth};
    /**
     * Matched by index to SEEK_IDS and SEEK_DEFAULTS; stored values are fractions, so a stored 0.5
     * on a bar whose max is 100 gives progress 50, and the int cast truncates 0.675 to 67.
     */
    private static final String[] SEEK_KEYS = {KEY.clockSize, KEY.dateSize, KEY.brightness, KEY.glowSpread,
            KEY.outlineWidth};
    private static final float[] SEEK_DEFAULTS = {Clock.CLOCK_SIZE_TYP, Clock.DATE_SIZE_TYP, Clock.BRIGHTNESS_TYP,
            Clock.GLOW_SPREAD_TYP, Clock.OUTLINE_WIDTH_TYP};

    // colour rows, each opening ColorPickerDialog
    private static final int[] COLOR_IDS = {R.id.clockColor, R.id.dateColor, R.id.backColor};
    private static final String[] COLOR_KEYS = {KEY.clockColor, KEY.dateColor, KEY.backColor};
    /**
     * COLOR_DEFAULTS[i] is the default for COLOR_KEYS[i]; each colour row's tag holds i so the
     * listener can find both.
     */
    private static final int[] COLOR_DEFAULTS = {Color.WHITE, Color.WHITE, Color.BLACK};

    /**
     * Prefix for intent extra names, as in pkgName + ".subMenuId", which must match the names
     * ClockLaunch uses.
     */
    String pkgName;
    SharedPreferences sharedPref;

    /**
     * Index into SUB_MENU_IDS of the sub menu shown; it changes only through showSubMenu.
     */
    int subMenuId;

    // handed back to ClockLaunch, with the ad values as they came
    Intent result;

    /**
     * Kept as a field because setFormatAdapter replaces its adapter each time the font changes.
     */
    Spinner formatSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clock_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        pkgName = getPackageName();
        // Copies every extra of the starting intent, so values this screen never reads, such as
        // the ad extras, go back unchanged.
        result = new Intent().putExtras(getIntent());

        for (int i = 0; i < SUB_MENU_BUTTON_IDS.length; i++) {
            View button = findViewById(SUB_MENU_BUTTON_IDS[i]);
            // The boxed index as tag lets one listener serve all three buttons.
            button.setTag(i);
            button.setOnClickListener(subMenuClicker);
        }
        for (int i = 0; i < CHECK_IDS.length; i++) {
            CheckBox checkBox = findViewById(CHECK_IDS[i]);
            // The default is true for every box except outlineOnly, which defaults to false.
            checkBox.setChecked(sharedPref.getBoolean(CHECK_KEYS[i], CHECK_IDS[i] != R.id.outlineOnly));
            checkBox.setTag(CHECK_KEYS[i]);
            checkBox.setOnCheckedChangeListener(checkChanger);
        }
        for (int i = 0; i < SEEK_IDS.length; i++) {
            SeekBar seekBar = findViewById(SEEK_IDS[i]);
            seekBar.setProgress((int) (sharedPref.getFloat(SEEK_KEYS[i], SEEK_DEFAULTS[i]) * seekBar.getMax()));
            seekBar.setTag(SEEK_KEYS[i]);
            seekBar.setOnSeekBarChangeListener(seekChanger);
        }
        for (int i = 0; i < COLOR_IDS.length; i++) {
            TextView colorRow = findViewById(COLOR_IDS[i]);
            // The index, not the key, is the tag here, because the listener needs both the key and
            // the default.
            colorRow.setTag(i);
            showColor(colorRow, sharedPref.getInt(COLOR_KEYS[i], COLOR_DEFAULTS[i]));
            colorRow.setOnClickListener(colorClicker);
        }

        // Font 0 when none is stored; this index also selects the date format list, so it is read
        // before either spinner is set up.
        int fontId = sharedPref.getInt(KEY.fontId, 0);
        Spinner fontSpinner = findViewById(R.id.fontSpinner);
        fontSpinner.setAdapter(new FontAdapter(this, getResources().getStringArray(R.array.fontNames), fontId));
        fontSpinner.setSelection(fontId);
        // The spinner can still report its initial selection after layout; itemSelector ignores a
        // font equal to the stored one, so that report does not rebuild the format list.
        fontSpinner.setOnItemSelectedListener(itemSelector);

        formatSpinner = findViewById(R.id.formatSpinner);
        // Must come after the assignment above, since setFormatAdapter works on the field.
        setFormatAdapter(fontId);
        formatSpinner.setOnItemSelectedListener(itemSelector);

        Spinner orientationSpinner = findViewById(R.id.orientationSpinner);
        orientationSpinner.setAdapter(new OrientationAdapter(this, getResources().getStringArray(R.array.orientationNames)));
        orientationSpinner.setSelection(sharedPref.getInt(KEY.clockOrientation, 0));
        orientationSpinner.setOnItemSelectedListener(itemSelector);

        // Falls back to sub menu 0, the clock menu, when the extra is absent; showSubMenu also
        // sets the first result.
        showSubMenu(getIntent().getIntExtra(pkgName + ".subMenuId", 0));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing keeps the result already set by showSubMenu, so up hands back the same intent
        // as back.
        finish();
        return true;
    }

    /**
     * The result is kept up to date, so that leaving by back or the action bar's up hands the sub
     * menu shown last and the ad values back to ClockLaunch.onActivityResult.
     */
    void showSubMenu(int id) {
        subMenuId = id;
        setResult(RESULT_OK, result.putExtra(pkgName + ".subMenuId", subMenuId));
        for (int i = 0; i < SUB_MENU_IDS.length; i++) {
            // With id in 0..2 exactly one sub menu is visible; GONE also takes the others out of
            // the layout, and an id outside that range leaves all three hidden.
            findViewById(SUB_MENU_IDS[i]).setVisibility(i == id ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * date formats follow the font: their rows are drawn in it
     */
    void setFormatAdapter(int fontId) {
        // Clock.DATE_FORMATS is indexed by font, so each font has its own format list; the Date is
        // the moment every row formats.
        formatSpinner.setAdapter(new FormatAdapter(this, Clock.DATE_FORMATS[fontId], fontId, new Date()));
        // set before the next layout, so the new adapter keeps the stored format selected
        formatSpinner.setSelection(sharedPref.getInt(KEY.formatId, 0));
    }

    void showColor(TextView colorRow, int color) {
        // The swatch is square, one icon size on each side; setCompoundDrawables draws nothing
        // sized unless bounds are set first, which is why setBounds comes before it.
        int size = getResources().getDimensionPixelSize(R.dimen.iconSize);
        ColorDrawable swatch = new ColorDrawable(color);
        swatch.setBounds(0, 0, size, size);
        colorRow.setCompoundDrawables(null, null, swatch, null);
    }

    View.OnClickListener subMenuClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed index set in onCreate.
            showSubMenu((int) v.getTag());
        }
    };

    CompoundButton.OnCheckedChangeListener checkChanger = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // The box's tag is its preference key; apply writes in the background without blocking
            // the UI thread.
            sharedPref.edit().putBoolean((String) button.getTag(), checked).apply();
        }
    };

    SeekBar.OnSeekBarChangeListener seekChanger = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only moves by the user are stored; otherwise the setProgress in onCreate would write
            // back a truncated value, turning a stored 0.675 into 0.67.
            if (fromUser) {
                // progress over max gives a fraction in 0..1, so progress 40 of 100 stores 0.4.
                sharedPref.edit().putFloat((String) seekBar.getTag(), (float) progress / seekBar.getMax()).apply();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    View.OnClickListener colorClicker = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The row's index into COLOR_KEYS and COLOR_DEFAULTS, captured for the dialog's
            // callback.
            final int i = (int) v.getTag();
            ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(), new ColorPickerDialog.OnColorClickListener() {
                @Override
                public void onColorClick(int color) {
                    // Stores the picked colour, then redraws the swatch on the row that opened the
                    // dialog.
                    sharedPref.edit().putInt(COLOR_KEYS[i], color).apply();
                    showColor((TextView) v, color);
                }
            });
            // setPickColor needs the dialog's views, which show() creates
            dialog.show();
            dialog.setPickColor(sharedPref.getInt(COLOR_KEYS[i], COLOR_DEFAULTS[i]));
        }
    };

    /**
     * font, date format and orientation lists; a new font rebuilds the date format list
     */
    AdapterView.OnItemSelectedListener itemSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // All three spinners share this listener and are told apart by view id.
            int parentId = parent.getId();
            if (parentId == R.id.fontSpinner) {
                // Skips when the font has not changed, such as the spinner's report of its initial
                // selection, so the format list is not rebuilt needlessly.
                if (position == sharedPref.getInt(KEY.fontId, 0)) return;
                sharedPref.edit().putInt(KEY.fontId, position).apply();
                // setFormatAdapter reselects the stored formatId, so the chosen format position
                // survives the new list.
                setFormatAdapter(position);
            } else {
                // Any spinner other than the font one stores its position as an index: the format
                // spinner under formatId, every other under clockOrientation.
                String key = (parentId == R.id.formatSpinner ? KEY.formatId : KEY.clockOrientation);
                sharedPref.edit().putInt(key, position).apply();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
}
