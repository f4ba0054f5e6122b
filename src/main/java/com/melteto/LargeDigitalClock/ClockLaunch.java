/*
 * Runs a full-screen clock: four NeonView layers (hour-minute, seconds, AM/PM, date) drawn by a
 * ClockView, plus a tap-toggled sub menu of setting, alarm, screen saver and battery buttons.
 * onCreate migrates preferences, applies orientation and window brightness, wires listeners,
 * builds the views and starts the ad consent request. onStart applies preferences through
 * setClockView and posts ClockRunner, closeMenuRunner and batteryRunner on one shared Handler,
 * which onStop clears. ClockRunner redraws changed fields, moves the blocks after minute changes,
 * and hands off to offScreenRunner while the screen is off. A static PowerConnectReceiver is
 * swapped between disconnect and connect actions across the lifecycle.
 */
package com.melteto.LargeDigitalClock;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Large digital clock home launcher.
 * Display date, time, day of week in large font size, date and color.
 */
public class ClockLaunch extends AppCompatActivity {
    /**
     * Log tag used for the display metrics and consent messages.
     */
    static final private String TAG = "ClockLaunch";
    static final private boolean DBG = false;

    /**
     * Period at which offScreenRunner re-checks the screen while it is off; clock and battery
     * updates stay stopped meanwhile.
     */
    private static final long SCREEN_POLL_INTERVAL = 1000L;
    /**
     * Delay between successive batteryRunner runs, each of which refreshes the battery text and
     * icon.
     */
    private static final long BATTERY_POLL_INTERVAL = 1000L;
    /**
     * ClockRunner decrements its countdown on each minute change while it is above zero, so with 1
     * the first minute change after a reset only counts down and the next one moves the clock.
     */
    private static final int MOVE_DELAY = 1;            // number of minute change before computed movement of clock. minimum 1
    /**
     * A negative countdown makes ClockRunner skip its movement branch entirely, since that branch
     * requires moveDelay >= 0.
     */
    private static final int NO_MOVE = -1;              // no moving of clock
    /**
     * Time the sub menu stays open before closeMenuRunner closes it; every menu interaction
     * removes and re-posts that runner to restart the countdown.
     */
    private static final long MENU_CLOSE_DELAY = 3000L;

    // request code for startActivityForResult(Intent, int)
    private static final int REQUEST_MENU_ID = 1;

    // arrays generated from string array
    String[] HRMIN_TEMPLATE, SECOND_TEMPLATE;
    /**
     * Per-font fraction of the display width used as the reference text size; obtained in onCreate
     * and recycled in onDestroy.
     */
    TypedArray CLOCK_FONT_SIZES;

    /**
     * Set to this activity in onCreate so anonymous listeners and the consent callbacks can reach
     * a Context.
     */
    Context context;
    ClockView clockView;
    /**
     * Single main-thread Handler for every runner, so removeCallbacks on it in onStop and
     * offScreenRunner stops all periodic work.
     */
    Handler handler;

    /**
     * Prefix for intent extra keys exchanged with the settings activity and the power connect
     * receiver.
     */
    String pkgName;
    SharedPreferences sharedPref;

    // display metrics
    int displayWidth, displayHeight;

    /**
     * Settings page id handed to the settings activity and returned from it; also kept across
     * recreation through the saved instance state.
     */
    int subMenuId;

    // true for clock displayed with sub menu
    boolean menuDisplaying;

    /**
     * Read from preferences in setClockView; decides whether ClockRunner gets MOVE_DELAY or
     * NO_MOVE as its countdown.
     */
    boolean clockMovable;

    /**
     * Aliases into neonViews: index 0 hour-minute, 1 seconds, 2 AM/PM, 3 date.
     */
    NeonView hrMinView, secondView, AMPMView, dateView;

    // array of the above 4 NeonView's
    NeonView[] neonViews;

    /**
     * One formatter shared by every field; each format call is preceded by its own applyPattern
     * because the last pattern stays in effect.
     */
    SimpleDateFormat sdf;
    /**
     * Time last drawn; ClockRunner compares each calendar field of it with the current time to
     * decide which views to redraw, then replaces it.
     */
    Date date;
    /**
     * dateFormat and weekdayFormat are empty when their field is disabled, while dateFormat0
     * always holds the chosen date pattern so the full date can still be shown while the menu is
     * open.
     */
    String hrMinFormat, secondFormat, AMPMFormat, dateFormat, dateFormat0, weekdayFormat;

    // position of clock and date text
    PointF timePosition, datePosition;

    // properties for clock movement
    PointF timeMove, dateMove;

    // main clock runner
    ClockRunner clockRunner;

    // receive power connect/disconnect broadcast
    static PowerConnectReceiver powerConnectReceiver = null;
    /**
     * Cached battery values; showBatteryLevel redraws text or icon only when a new reading
     * differs. batteryPlug starts at -2 in onCreate, a value EXTRA_PLUGGED never yields (its
     * default here is -1), so the first poll always sets the icon.
     */
    int batteryLevel, batteryScale, batteryPlug;

    /**
     * Fallback brightness per screen saver mode index: -1 for screen-on (no window override), the
     * system brightness scaled to 0..1 for sleep and normal, and the Clock night default.
     */
    float[] defScreenBrightness;

    // playing ads enabled?
    boolean adsEnabled = false;

    // true for non-personalized ad request
    boolean hasAdMobExtra;

    // consent information update listener
    ConsentInfoUpdateListener consentInfoUpdater;
    // consent form listener
    ConsentFormListener consentFormListener;

    // consent asking form
    ConsentForm form;

    // interstitial and ad request
    InterstitialAd interAd;
    /**
     * Built by setAdRequest and rebuilt only when the non-personalized flag changes; reused for
     * every interstitial load.
     */
    AdRequest adRequest;

    /**
     * create ClockView and set onClickListener's
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the settings page and consent-derived ad flag it had before.
        if (savedInstanceState != null) {
            subMenuId = savedInstanceState.getInt("subMenuId");
            hasAdMobExtra = savedInstanceState.getBoolean("hasAdMobExtra");
        }
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // checkPreferenceVersion returns true only for an unrecognized stored version, after it
        // has already cleared the preferences; the activity then shows an error toast and finishes
        // without building anything.
        if (checkPreferenceVersion(sharedPref)) {
            Util.ShowToastMessage(this, new int[]{R.string.invalidPrefErr});    // preference invalid
            finish();
            return;
        }

        // Application display metrics in pixels; setClockView scales text size and positions from
        // these, and displayDate bottom-aligns against the height.
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;

        // initializing resource
        Resources res = getResources();
        HRMIN_TEMPLATE = res.getStringArray(R.array.fontHrMin);
        SECOND_TEMPLATE = res.getStringArray(R.array.fontSecond);
        // The TypedArray must be recycled, which onDestroy does.
        CLOCK_FONT_SIZES =res.obtainTypedArray(R.array.clockFontSizes);

        pkgName = getPackageName();

        context = this;
        handler = new Handler();
        clockRunner = new ClockRunner();

        // The stored index selects an entry of Clock.SCREEN_ORIENTATIONS; onActivityResult
        // re-applies it after settings change.
        int clockOrientation = sharedPref.getInt(KEY.clockOrientation, 0);
        setRequestedOrientation(Clock.SCREEN_ORIENTATIONS[clockOrientation]);

        // default screen brightness
        int screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // The system setting ranges 0..255 (128 when absent), while window brightness takes 0..1,
        // hence the division; for example 128 gives about 0.502. The value -1 for screen-on leaves
        // the system brightness in charge.
        defScreenBrightness = new float[] {
                -1.0f,                                  // screenOn
                screenBrightness/255.0f,                // sleep
                screenBrightness/255.0f,                // normal
                Clock.DEF_NIGHT_BRIGHTNESS               // night
        };

        // set up screen onetime screen brightness and screen on flag
        int screenMode = sharedPref.getInt(KEY.screenSaverMode, 0); /* screen On/Off, sleep, normal, night mode */
        // Brightness saved under the current mode's key, falling back to the mode's entry in
        // defScreenBrightness.
        float screenSaverBrightness = sharedPref.getFloat(Clock.SAVER_MODE_KEYS[screenMode], defScreenBrightness[screenMode]);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = screenSaverBrightness;
        window.setAttributes(params);
        // sleep mode (1) lets the screen turn off
        window.addFlags(screenMode == Clock.SAVER_MODE_SLEEP? 0:WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.clock_launch);

        clockView = findViewById(R.id.clockView);
        // A tap anywhere on the clock layout toggles the sub menu through clockClicker.
        findViewById(R.id.clockLayout).setOnClickListener(clockClicker);

        findViewById(R.id.settingButton).setOnClickListener(settingClicker);
        findViewById(R.id.alarmButton).setOnClickListener(alarmClicker);

        ImageButton saverButton = findViewById(R.id.screenSaverButton);
        // The button's tag carries the active mode number; screenSaverClicker reads it to pick the
        // brightness key, and each mode listener updates it.
        saverButton.setTag(screenMode);
        saverButton.setImageResource(Clock.SAVER_MODE_ICONS[screenMode]);
        saverButton.setOnClickListener(screenSaverClicker);

        findViewById(R.id.batteryButton).setOnClickListener(batteryClicker);

        findViewById(R.id.screenOnModeButton).setOnClickListener(screenOnClicker);
        findViewById(R.id.sleepModeButton).setOnClickListener(sleepClicker);
        findViewById(R.id.normalModeButton).setOnClickListener(normalClicker);
        findViewById(R.id.nightModeButton).setOnClickListener(nightClicker);

        SeekBar brightnessBar = findViewById(R.id.brightnessBar);
        brightnessBar.setOnSeekBarChangeListener(brightnessChanger);

        // Must run before onStart, because setClockView and displayTime use the NeonViews and
        // position points created here.
        initClockView();
        // The consent request completes asynchronously; ads are set up later from its callback,
        // not here.
        requestConsentInfo();
        // Sentinel so the first showBatteryLevel call always sets the battery icon.
        batteryPlug = -2;
        // The first start shows the menu icons and the full date, and schedules the automatic
        // close.
        menuDisplaying = true;
        Log.i(TAG, metrics.toString());
    }

    /**
     * handle onNewIntent request from power connect receiver
     * finish if powerUnplugged is true
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent){
        // The extra comes from the power connect receiver; finishing only happens when it is true.
        // Either way adsEnabled is cleared so the following onResume shows no interstitial.
        boolean poweroffquit = intent.getBooleanExtra(pkgName + ".powerUnplugged", false);

        adsEnabled = false;
        if(poweroffquit){
            finish();
        }
    }

    /**
     * reset clock view, display time and date, display sub menu and set OnClickListener
     */
    @Override
    protected void onStart() {
        // Each start re-applies preferences and redraws, so changes made in the settings activity
        // take effect when it returns.
        super.onStart();

        // The cast relies on getDateTimeInstance returning a SimpleDateFormat; its pattern is
        // replaced before every use.
        sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(); // initialize SimpleDateFormat
        date = new Date();

        // Sets sizes, colors, formats and base positions, and reseeds the movement vectors, so
        // each start puts the clock back at its base position.
        setClockView(sharedPref);

        // display the time and date on the clock view
        displayTime(date, timePosition);
        // The full weekday-and-date form is shown while the menu is open.
        displayDate(date, datePosition, menuDisplaying);
        clockView.invalidate();

        // show menu setting, alarm, screen saver and battery icon for sub menu
        // menu icon will be hide after a short period
        showMenuIcons(!menuDisplaying, menuDisplaying);
        // Gives the battery button its text and icon at once rather than after the first poll
        // interval.
        showBatteryLevel();

        // Movement countdown: MOVE_DELAY when movement is enabled, otherwise NO_MOVE.
        int moveDelay = clockMovable? MOVE_DELAY : NO_MOVE;
        // Starts timing with a previous millisecond of 0 and a nominal delay of 1000 ms.
        clockRunner.set(0, 1000, moveDelay);
        // Runs immediately, then reschedules itself.
        handler.post(clockRunner);
        if (menuDisplaying) {
            // Only an open menu needs its automatic close scheduled.
            handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);
        }
        // First battery poll after one interval; batteryRunner keeps rescheduling itself.
        handler.postDelayed(batteryRunner, BATTERY_POLL_INTERVAL);
        // Drops any receiver registered in onStop while the activity is visible; onResume
        // registers the disconnect one.
        enablePowerConnectReceiver(false, null);
    }

    /** play ads if we are interacting */
    @Override
    protected void onResume() {
        super.onResume();
        // adsEnabled is false after onCreate and after onNewIntent, so an interstitial is shown
        // only on a resume that follows onPause or onStop while the device was interactive, and
        // only if an ad has loaded.
        if (isInteractive() && adsEnabled && interAd != null && interAd.isLoaded()){
            interAd.show();
        }
        // Arms later resumes, then registers the receiver for power disconnection while in the
        // foreground.
        adsEnabled = true;

        // activate PowerConnectReceiver intent receiver for power disconnect
        enablePowerConnectReceiver(true, Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Saves the two values onCreate restores after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("subMenuId", subMenuId);
        outState.putBoolean("hasAdMobExtra", hasAdMobExtra);
        super.onSaveInstanceState(outState);
    }

    /**
     * Any RuntimeException thrown while restoring view state is caught and ignored, so the
     * activity continues with views as built in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Preloads an interstitial when leaving the foreground, unless finishing or one is already
     * loaded or loading, so it is ready for the next onResume.
     */
    @Override
    protected void onPause() {
        if (!isFinishing()) {
            if (interAd != null && !interAd.isLoaded() && !interAd.isLoading()) {
                interAd.loadAd(adRequest);
            }
        }
        // Records whether the user is still interacting; onResume uses it to decide on showing an
        // ad.
        adsEnabled = isInteractive();
        // Removes the disconnect receiver registered in onResume.
        enablePowerConnectReceiver(false, null);
        super.onPause();
    }

    /**
     * remove all callbacks for 'handler', register AC/DC power connect broadcast receiver
     */
    @Override
    protected void onStop(){
        // Returns the display to its idle state so the next start does not resume mid-menu.
        closeAllMenu();
        menuDisplaying = false;

        // Removes every runner so nothing redraws while the activity is stopped; onStart posts the
        // clock and battery runners again.
        handler.removeCallbacks(clockRunner);
        handler.removeCallbacks(closeMenuRunner);
        handler.removeCallbacks(batteryRunner);
        handler.removeCallbacks(offScreenRunner);

        adsEnabled = isInteractive();
        // While stopped, listens for power connection instead, subject to the ACLaunchable
        // preference.
        enablePowerConnectReceiver(true, Intent.ACTION_POWER_CONNECTED);
        super.onStop();
    }

    /**
     * recycle typed array
     */
    @Override
    protected void onDestroy() {
        // Null when onCreate finished early on invalid preferences.
        if (CLOCK_FONT_SIZES != null) CLOCK_FONT_SIZES.recycle();
        super.onDestroy();
    }

    /**
     * request consent information update
     */
    void requestConsentInfo(){
        // Publisher id the consent SDK uses to work out the consent status.
        String AdMobPublisherId = getResources().getString(R.string.AdMobPublisherId);
        consentInfoUpdater = new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // A user in the EEA (or whose location is unknown) with unknown status is shown
                // the consent form; everyone else gets ads right away, non-personalized only when
                // that status was recorded.
                boolean inEeaOrUnknown = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
                if(inEeaOrUnknown && consentStatus == ConsentStatus.UNKNOWN){
                    loadConsentForm();
                }
                else{
                    boolean hasAdMobExtra = (consentStatus == ConsentStatus.NON_PERSONALIZED);
                    initAdMob(hasAdMobExtra);
                }
                Log.i(TAG, "consent Info status " + consentStatus + " inEeaOrUnknown " + inEeaOrUnknown);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Only logged; ads stay uninitialized until the settings activity reports
                // otherwise.
                Log.i(TAG, "consent Info failed: " + errorDescription);
            }
        };
        // Asynchronous: one of the two listener methods above is called later.
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(
                new String[]{AdMobPublisherId}, consentInfoUpdater);
    }

    /**
     * load consent asking form
     */
    void loadConsentForm(){
        // A malformed policy URL is swallowed and privacyUrl stays null when passed to the form
        // builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getResources().getString(R.string.url_privacy_policy));
        } catch (MalformedURLException e) {
        }
        consentFormListener = new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                super.onConsentFormLoaded();
                // The form loads asynchronously, so it is shown only if the activity is not
                // finishing by then.
                if (!isFinishing()) {
                    form.show();
                }
            }

            @Override
            public void onConsentFormOpened() {

            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Closing the form without a decision leaves ads uninitialized.
                if (consentStatus != ConsentStatus.UNKNOWN) {
                    boolean hasAdMobExtra = (consentStatus == ConsentStatus.NON_PERSONALIZED);
                    initAdMob(hasAdMobExtra);
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                super.onConsentFormError(errorDescription);
                // The user sees a toast; ads remain uninitialized.
                Util.ShowToastMessage(context, new int[]{R.string.consentFormErr});
                Log.i(TAG, "consent form error: " + errorDescription);
            }
        };

        // The form offers both personalized and non-personalized choices; form is a field because
        // onConsentFormLoaded shows it.
        form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(consentFormListener)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading is asynchronous; onConsentFormLoaded displays the form once ready.
        form.load();
    }

    /**
     * prepare interstitial ad
     * @param hasAdMobExtra is this request non-personal ?
     */
    void initAdMob(boolean hasAdMobExtra) {
        // Only the first call initializes the SDK and creates the interstitial; later calls, such
        // as from onActivityResult, reuse it.
        if (interAd == null) {
            MobileAds.initialize(this,
                    getResources().getString(R.string.AdMobAppId));
            String interAdUnitId = getResources().getString(R.string.interAdUnitId);
            interAd = new InterstitialAd(this);
            interAd.setAdUnitId(interAdUnitId);
            interAd.setAdListener(new InterAdListener());
        }
        // Rebuilds the request when none exists or the consent flag changed, for example after
        // switching to non-personalized ads in settings.
        if (adRequest == null || this.hasAdMobExtra != hasAdMobExtra) {
            this.hasAdMobExtra = hasAdMobExtra;
            setAdRequest(hasAdMobExtra);
        }
        // Avoids a second load while one is pending or an ad is already waiting.
        if (!interAd.isLoading() && !interAd.isLoaded()) {
            interAd.loadAd(adRequest);
        }
    }

    /**
     * create AdRequest for interstitial advertisement
     * @param hasAdMobExtra true for non-personalized ad request
     */
    void setAdRequest(boolean hasAdMobExtra){
        // A plain builder gives a personalized request; the flag adds the extras bundle.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (hasAdMobExtra) {
            // flag non-personalized request
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" is what the AdMob adapter reads to mark a request
            // non-personalized.
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // create ad request for interstitial advertisement
        adRequest = adRequestBuilder.build();
    }

    /**
     * handle settings activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results leave the state unchanged.
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_MENU_ID) {
            // received settings call back
            subMenuId = intent.getIntExtra(pkgName + ".subMenuId", 0);
            boolean hasAdMobExtra = intent.getBooleanExtra(pkgName + ".hasAdMobExtra", false);
            // When the settings activity reports that AdMob was initialized, its consent flag is
            // applied here, which rebuilds the ad request if the flag differs.
            boolean isAdMobInited = intent.getBooleanExtra(pkgName + ".adMobInited", false);
            if (isAdMobInited) {
                initAdMob(hasAdMobExtra);
            }

            // Appearance settings are applied by setClockView in the following onStart; only
            // orientation is handled here, and only when it actually changed.
            int clockOrientation = sharedPref.getInt(KEY.clockOrientation, 0);
            int currentOrientation = getRequestedOrientation();
            int updatedOrientation = Clock.SCREEN_ORIENTATIONS[clockOrientation];
            if (currentOrientation != updatedOrientation) {
                setRequestedOrientation(updatedOrientation);
            }
        }
    }

    /**
     * initialize 4 clock view and set up to clockView
     */
    void initClockView(){
        // Array order matters: setClockView pairs index i with its size, color and display entries
        // in the same order.
        neonViews = new NeonView[4];
        for (int i = 0; i < neonViews.length; i++) {
            neonViews[i] = new NeonView(this);
        }
        hrMinView = neonViews[0];
        secondView = neonViews[1];
        AMPMView = neonViews[2];
        dateView = neonViews[3];

        // ClockView receives the same four objects, so later property changes show up in its
        // drawing.
        clockView.setViews(hrMinView, secondView, AMPMView, dateView);

        // Created once and mutated in place by setClockView, displayTime and computeClockMovement.
        timePosition = new PointF();
        datePosition = new PointF();
        timeMove = new PointF();
        dateMove = new PointF();
    }

    /**
     * set properties for clock views
     * set position of time view and date view
     * @param p
     */
    void setClockView(SharedPreferences p) {
        // Every setting has a default, so missing preferences still yield a complete
        // configuration.
        boolean outlineOnly = p.getBoolean(KEY.outlineOnly, false);                  // outline or on color solid
        boolean hasSecond = p.getBoolean(KEY.hasSecond, true);                       // display second
        boolean hasAMPM = p.getBoolean(KEY.hasAMPM, true);                           // display AMPM
        boolean hasDate = p.getBoolean(KEY.hasDate, true);                           // display date
        boolean hasWeekday = p.getBoolean(KEY.hasWeekday, true);                     // weekday "EEE"
        clockMovable = p.getBoolean(KEY.clockMovable, true);                         // clock movement

        // fontId indexes the font-size array, both text templates and the rows of
        // Clock.DATE_FORMATS; formatId picks the column within that row.
        int fontId = p.getInt(KEY.fontId, 0);                                        // font id
        int formatId = p.getInt(KEY.formatId, 0);                                    // date format id

        float clockSize = p.getFloat(KEY.clockSize, Clock.CLOCK_SIZE_TYP);           // clock size
        float dateSize = p.getFloat(KEY.dateSize, Clock.DATE_SIZE_TYP);              // date size relative to clock size
        float outlineWidth = p.getFloat(KEY.outlineWidth, Clock.OUTLINE_WIDTH_TYP);  // outline width
        float glowSpread = p.getFloat(KEY.glowSpread, Clock.GLOW_SPREAD_TYP);        // glow spread
        float brightness = p.getFloat(KEY.brightness, Clock.BRIGHTNESS_TYP);         // brightness for displaying
        int clockColor = p.getInt(KEY.clockColor, Color.WHITE);                      // clock color
        int dateColor = p.getInt(KEY.dateColor, Color.WHITE);                        // date color

        int backColor = p.getInt(KEY.backColor, Color.BLACK);                        // background

        // hour and min format
        hrMinFormat = (hasAMPM? Clock.HR12MIN_FORMAT : Clock.HR24MIN_FORMAT);

        // second field
        secondFormat = Clock.SECOND_FORMAT;

        // AM or PM
        AMPMFormat = Clock.AMPM_FORMAT;

        // date field
        dateFormat0 = Clock.DATE_FORMATS[fontId][formatId];
        // Disabled fields become empty patterns; displayDate hides the date view when the combined
        // pattern is empty and the full form is not forced.
        dateFormat = (hasDate? dateFormat0: "");
        weekdayFormat = (hasWeekday? Clock.WEEKDAY_FORMAT : "");

        // reference text size
        float textSize = CLOCK_FONT_SIZES.getFloat(fontId, 0.5f)*displayWidth;

        // Solid or outline drawing applies to all four views.
        int clockModeFlag = (outlineOnly? NeonView.OUTLINE : NeonView.FILL);  // mode for outline only or filled color
        // All sizes scale the reference size, which is the font's fraction (0.5 if absent) times
        // the display width; for example 0.2 × 1080 px = 216 px, and a clockSize of 1.5 makes the
        // hour-minute text 324 px.
        float[] sizeArray = {                   // time and date text sizes
                textSize*clockSize,             // hrMin
                textSize*clockSize*Clock.SECOND_SIZE_RATIO,  // second
                textSize*clockSize*Clock.AMPM_SIZE_RATIO,    // AMPM
                textSize*dateSize*Clock.DATE_MAX_SIZE_RATIO, // date
        };
        // Hour-minute, seconds and AM/PM share the clock color; only the date uses its own.
        int[] colorArray = {
                clockColor,                     // hrMin
                clockColor,                     // second
                clockColor,                     // AMPM
                dateColor,                      // date
        };
        // The date view is needed when either the date or the weekday is enabled.
        boolean[] displayArray = {
                true,                           // hrMin
                hasSecond,                        // second
                hasAMPM,                        // AMPM
                (hasDate | hasWeekday),         // date
        };
        // One typeface for all four views.
        Typeface typeface = Clock.GetTypeface(this, fontId, false, false);
        // Applies every property to each view, pairing index i with the arrays above.
        for (int i = 0; i < neonViews.length; i++) {
            neonViews[i].setDisplayOption(displayArray[i]);
            neonViews[i].setTypeface(typeface);
            neonViews[i].setDrawMode(clockModeFlag);
            neonViews[i].setMainColor(colorArray[i]);
            neonViews[i].setTextSize(sizeArray[i]);
            neonViews[i].setOutlineWidth(outlineWidth);
            neonViews[i].setGlowSpread(glowSpread);
            neonViews[i].setBrightness(brightness);
        }
        // Background behind all four views.
        clockView.setBackgroundColor(backColor);

        // text template
        String hrMinTemplate = HRMIN_TEMPLATE[fontId];
        // Per-font template strings size the initial text boxes.
        String secondTemplate = SECOND_TEMPLATE[fontId];

        // position for time view
        hrMinView.createTextBox(hrMinTemplate);
        // displayTime later rebuilds the hour-minute box from the current hour plus the template's
        // minutes.
        secondView.createTextBox(secondTemplate);

        // Base time position: x is a fraction of the width, and y is a fraction of the height
        // moved down by half the box height, so a 200 px tall box shifts 100 px.
        RectF hrMinBox = hrMinView.getTextRectf();
        timePosition.x = displayWidth*Clock.CLOCK_POS_X;
        timePosition.y = displayHeight*Clock.CLOCK_POS_Y + hrMinBox.height()*0.5f;

        // position for date view
        datePosition.x = timePosition.x;
        // set initial movement direction
        timeMove.x = hrMinBox.height() * Clock.CLOCK_MOVE_STEP * (Math.random() < 0.5 ? -1 : 1);
        // Step size is proportional to the box height; x starts in a random direction and y starts
        // positive. The date block shares the time's x and direction; its y is set by displayDate.
        timeMove.y = hrMinBox.height() * Clock.CLOCK_MOVE_STEP;
        dateMove.x = timeMove.x;
    }

    /**
     * displayTime - display time hour and min and AM/PM
     * @param date
     */
    void displayTime(Date date, PointF timePosition) {
        // right and top come from the hour-minute box and anchor the AM/PM and seconds views.
        float right, top;
        // The box is rebuilt only when hour-minute is displayed.
        if (hrMinView.isDisplayed) {
            sdf.applyPattern(hrMinFormat);
            String strTime = sdf.format(date);

            /* re-create bounding box with the current hour and the template minutes */
            String[] timeStr = strTime.split(":");
            // The box text is the current hour joined to the minutes of the existing box text, so
            // the box width follows the hour's digit count while the minutes keep the template
            // width; e.g. time "7:45" with box text "X:YY" gives "7:YY". Both strings must contain
            // a colon.
            String boxStr = hrMinView.getBoxText();
            String[] boxStrs = boxStr.split(":");
            String newStr = timeStr[0] + ":" + boxStrs[1];

            // create new text box
            hrMinView.createTextBox(newStr);
            // re-adjust offset of text inside new text box
            hrMinView.setText(strTime);      // text depending on date and time
            // A null position, as ClockRunner passes, keeps the current moved position; a non-null
            // one resets to the base position.
            if (timePosition != null) {
                hrMinView.setTextPosition(timePosition.x, timePosition.y, 0f, timePosition.x, timePosition.y);
            }
        }

        // get bounding box after drawing
        RectF rectf = hrMinView.getBoxRectf();
        // Read even when hour-minute is hidden, so the other two views still have an anchor.
        PointF position = hrMinView.getTextPosition();
        right = rectf.right;
        top = rectf.top;

        // The AM/PM box's left edge is placed at the hour-minute box's right edge and its top at
        // that box's top; for example right 900 and box left 10 give x = 890.
        if (AMPMView.isDisplayed) {
            // AMPM just on top of hr:mm text box
            sdf.applyPattern(AMPMFormat);
            String strAMPM = sdf.format(date);

            AMPMView.createTextBox(strAMPM);
            RectF boxRectf = AMPMView.getBoxRectf0();
            float x = right - boxRectf.left;
            float y = top - boxRectf.top;
            AMPMView.setTextPosition(x, y, 0f, position.x, position.y);
        }

        // Seconds share the same right anchor and the hour-minute text's y, so they sit beside the
        // lower part of the time.
        if (secondView.isDisplayed) {
            // display second below AM/PM
            sdf.applyPattern(secondFormat);
            String strSecond = sdf.format(date);

            secondView.setText(strSecond);
            RectF boxRectf = secondView.getBoxRectf0();
            float x = right - boxRectf.left;
            float y = position.y;
            secondView.setTextPosition(x, y, 0f, position.x, position.y);
        }
    }

    /**
     * display date field
     * @param date
     * @param fullDate true to show weekday and date regardless of settings
     */
    void displayDate(Date date, PointF datePosition, boolean fullDate) {
        // The separator is used only when both weekday and date are present; with weekday alone
        // the pattern is just the weekday.
        String separator = (!weekdayFormat.isEmpty() & !dateFormat.isEmpty() ? Clock.DATE_SEPARATOR : "");
        // fullDate ignores the hasDate and hasWeekday choices and always shows weekday, separator
        // and the chosen date pattern.
        String dateFormatString = fullDate ? (Clock.WEEKDAY_FORMAT + Clock.DATE_SEPARATOR + dateFormat0) : (weekdayFormat + separator + dateFormat);
        if (dateFormatString.isEmpty()) {
            dateView.setDisplayOption(false);
        } else {
            dateView.setDisplayOption(true);
            sdf.applyPattern(dateFormatString);
            String dateString = sdf.format(date);
            // The box is rebuilt from the formatted string, since its width changes with the date.
            RectF rectf = dateView.createTextBox(dateString);
            // A null position keeps the date's current x, preserving movement; y is always
            // recomputed so the box bottom meets the bottom of the display, e.g. height 1920 and
            // box bottom 40 give y = 1880.
            float x = datePosition == null ? dateView.getTextPosition().x : datePosition.x;
            float y = displayHeight - rectf.bottom;         // bottom-align date text box
            dateView.setTextPosition(x, y, 0f, x, y);
        }
    }

    /**
     * calculate new movement for time block and date block
     * @param timeMove
     * @param dateMove
     */
    void computeClockMovement(PointF timeMove, PointF dateMove) {
        // Current rectangles and positions as already moved, not the base positions.
        RectF timeRect = hrMinView.getTextRectf();
        PointF timePosition = hrMinView.getTextPosition();
        RectF dateRect = dateView.getTextRectf();
        PointF datePosition = dateView.getTextPosition();
        float right, left, y1, y2;

        // right and left are how far the block would pass the right or left edge after one step of
        // size dx. Passing only left moves right, passing only right moves left, passing neither
        // flips to a random direction, and passing both moves toward the larger overshoot.
        // Example: width 1080, box 10..1000, dx 30 gives right −50 and left 20, so the block moves
        // right by 30.
        float dx = Math.abs(timeMove.x);
        right = timeRect.right + dx - displayWidth;
        left = -timeRect.left + dx;
        if (left > 0f && right <= 0f) {
            timeMove.x = dx;
        } else if (left <= 0f && right > 0f) {
            timeMove.x = -dx;
        } else if (left <= 0f && right <= 0f) {
            timeMove.x *= (Math.random() < 0.5 ? -1f : +1f);
        } else {
            timeMove.x = Math.copySign(dx, left - right);
        }

        // bouncing time block up and down
        y2 = (!dateView.isVisible() || (timeRect.bottom > dateRect.top))? displayHeight : dateRect.top;
        // y1 is the overshoot below the bound and y2 is reused as the overshoot above the top; the
        // four cases mirror the horizontal ones.
        float dy = Math.abs(timeMove.y);
        y1 = timeRect.bottom + dy - y2;
        y2 = -timeRect.top + dy;
        if (y2 > 0f && y1 <= 0f) {
            timeMove.y = dy;
        } else if (y2 <= 0f && y1 > 0f) {
            timeMove.y = -dy;
        } else if (y2 <= 0f && y1 <= 0f) {
            timeMove.y *= (Math.random() < 0.5 ? -1f : +1f);
        } else {
            timeMove.y = Math.copySign(dy, y2 - y1);
        }

        // setting date block movement opposite to clock
        if (dateView.isVisible()) {
            float dx2 = Math.abs(dateMove.x);
            right = dateRect.right + dx2 - displayWidth;
            left = -dateRect.left + dx2;
            // When the date fits on both sides, it heads toward the time block's x; e.g. time x
            // 500 and date x 400 give +dx2, and equal x copies the time's direction.
            if (left > 0f && right <= 0f) {
                dateMove.x = dx2;
            } else if (left <= 0f && right > 0f) {
                dateMove.x = -dx2;
            } else if (left > 0f && right > 0f) {
                dateMove.x = Math.copySign(dx2, left - right);
            } else {
                // center dateMove movement opposite to timeMove
                if (timePosition.x == datePosition.x) {
                    dateMove.x = timeMove.x;
                } else {
                    dateMove.x = Math.copySign(dx2, timePosition.x - datePosition.x);
                }
            }
        }
    }

    /**
     * show menu icons for setting, alarm, screen saver, battery
     * @param showIcon - enable displays according to 'hasXxxxIcon' property
     * @param forceShow - display will be the flag
     */
    void showMenuIcons(boolean showIcon, boolean forceShow) {
        // Each icon is visible when (showIcon and its preference) or forceShow: (true, false)
        // follows the preferences, (false, true) shows all, and (false, false) hides all.
        // INVISIBLE keeps the layout space.
        boolean settingShow = (showIcon & sharedPref.getBoolean(KEY.hasSettingIcon, true)) | forceShow;
        boolean alarmShow = (showIcon & sharedPref.getBoolean(KEY.hasAlarmIcon, true)) | forceShow;
        boolean saverShow = (showIcon & sharedPref.getBoolean(KEY.hasScreenSaverIcon, true)) | forceShow;
        boolean batteryShow = (showIcon & sharedPref.getBoolean(KEY.hasBatteryIcon, true)) | forceShow;

        findViewById(R.id.settingButton).setVisibility(settingShow ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.alarmButton).setVisibility(alarmShow ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.screenSaverButton).setVisibility(saverShow ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.batteryButton).setVisibility(batteryShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * close sub menu
     */
    void closeAllMenu() {
        // Back to idle: icons follow their preferences, mode buttons and brightness bar are
        // hidden, and the date returns to its configured short form at its current position.
        showMenuIcons(true, false);
        findViewById(R.id.saverModeLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.brightnessBar).setVisibility(View.INVISIBLE);
        displayDate(date, null, false);
        clockView.invalidate();
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns its last intent without
     * registering anything.
     */
    void showBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Missing extras read as -1, which the checks below treat as unknown.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // The text is rewritten only when level or scale changed since the last poll.
        if (level != batteryLevel || scale != batteryScale) {
            batteryLevel = level;
            batteryScale = scale;
            boolean nullCheck = level == -1 || scale == -1 || scale == 0;
            // Percentage from level and scale, e.g. level 3 of scale 4 gives 75%; a missing value
            // or zero scale yields -1, shown as "??", and avoids dividing by zero.
            int percentage = (nullCheck ? -1 : (int)(100 * batteryLevel / (float)batteryScale));
            String percent = (percentage >= 0? (String.valueOf(percentage) + "%") : "??");
            TextView batteryButton = findViewById(R.id.batteryButton);
            batteryButton.setText(percent);
        }
        // The icon is rebuilt only when the plug state changes.
        if (plugged != batteryPlug) {
            batteryPlug = plugged;
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            // Keeps a registered receiver's plug source current while on power.
            if (powerConnectReceiver != null && plugged > 0) {
                powerConnectReceiver.plugSource = plugged;
            }
            // AC or USB shows the charging icon; any other plug value, including -1 or 0, shows
            // the plain icon.
            int iconId = (acCharge | usbCharge)? R.drawable.ic_battery_flash : R.drawable.ic_battery;
            int iconSize = getResources().getDimensionPixelSize(R.dimen.buttonHeight);
            // Bounds must be set because setCompoundDrawables uses the drawable's own bounds.
            Drawable batteryIcon = getResources().getDrawable(iconId);
            batteryIcon.setBounds(0, 0, iconSize, iconSize);
            TextView batteryButton = findViewById(R.id.batteryButton);
            batteryButton.setCompoundDrawables(null, null, batteryIcon, null);
        }
    }

    /**
     * if enable flag is set
     * or disable the action intent receiver for AC/DC just disconnected or connected
     * @param enable
     * @param action
     */
    void enablePowerConnectReceiver(boolean enable, String action) {
        // Any existing receiver is unregistered first, so at most one is registered; the field is
        // static and registration uses the application context, so it can outlive this activity
        // instance.
        Context appContext = getApplicationContext();
        if (powerConnectReceiver != null) {
            appContext.unregisterReceiver(powerConnectReceiver);
            powerConnectReceiver = null;
        }
        // Nothing is registered unless the ACLaunchable preference is set, so a disabled
        // preference leaves no receiver.
        enable &= sharedPref.getBoolean(KEY.ACLaunchable, false);
        if (enable) {
            // The receiver starts with the plug state current at registration time.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            powerConnectReceiver = new PowerConnectReceiver();
            powerConnectReceiver.plugSource = plugState;
            IntentFilter powerConnectedFilter = new IntentFilter(action);
            appContext.registerReceiver(powerConnectReceiver, powerConnectedFilter);
        }
    }

    /**
     * return true if screen is on
     * @return
     */
    boolean isScreenOn() {
        // Below API 20 the PowerManager screen flag is used; from API 20 any display state other
        // than OFF, such as doze, counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            return powerManager.isScreenOn();
        } else {
            Display mainDisplay = getWindowManager().getDefaultDisplay();
            return (mainDisplay.getState() != Display.STATE_OFF);
        }
    }

    /**
     * return true if in interact mode
     * @return
     */
    boolean isInteractive() {
        // Below API 20 interactivity equals screen-on; from API 20 PowerManager.isInteractive is
        // used.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isScreenOn();
        } else {
            return powerManager.isInteractive();
        }
    }

    /**
     * show screen saver mode buttons and brightness bar
     */
    View.OnClickListener screenSaverClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides all icons, then shows only the screen saver button that was tapped.
            showMenuIcons(false, false);    // close all menu icons
            v.setVisibility(View.VISIBLE);  // display screen saver button
            int saverMode = (int) v.getTag();
            // The brightness bar is prepared only for modes other than screen-on.
            if (saverMode != Clock.SAVER_MODE_SCREEN_ON) {  // no brightness bar for screen on mode
                float saverBrightness = sharedPref.getFloat(Clock.SAVER_MODE_KEYS[saverMode],
                        defScreenBrightness[saverMode]);
                SeekBar brightnessBar = findViewById(R.id.brightnessBar);
                // The bar shows the saved brightness scaled to its maximum, e.g. 0.5 with a
                // maximum of 100 gives 50.
                brightnessBar.setProgress((int) (saverBrightness * brightnessBar.getMax()));
                // The bar's tag holds the preference key onStopTrackingTouch saves under.
                brightnessBar.setTag(Clock.SAVER_MODE_KEYS[saverMode]);
                brightnessBar.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.saverModeLayout).setVisibility(View.VISIBLE);

            // Redraws at the base positions, undoing any movement.
            displayTime(date, timePosition);
            displayDate(date, datePosition, false);
            clockView.invalidate();
            // Restarts movement from the base position with a random horizontal direction,
            // downward vertical direction and a fresh countdown.
            if (clockMovable) {
                timeMove.x *= (Math.random() < 0.5? -1 : +1);
                timeMove.y = Math.abs(timeMove.y);
                dateMove.x = timeMove.x;
                clockRunner.set(MOVE_DELAY);
            }
            // Restarts the automatic close countdown.
            menuDisplaying = true;
            handler.removeCallbacks(closeMenuRunner);
            handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);
        }
    };

    /**
     * change screen brightness with the brightness bar
     */
    SeekBar.OnSeekBarChangeListener brightnessChanger = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Live preview only: progress over maximum, e.g. 64 of 128 gives 0.5; nothing is saved
            // until the touch ends.
            float newScreenBrightness = (float) i / seekBar.getMax();
            WindowManager.LayoutParams newScreenParam = getWindow().getAttributes();
            newScreenParam.screenBrightness = newScreenBrightness;
            getWindow().setAttributes(newScreenParam);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Hides the mode buttons and stops the automatic close while dragging.
            findViewById(R.id.saverModeLayout).setVisibility(View.INVISIBLE);
            handler.removeCallbacks(closeMenuRunner);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves the final brightness under the key the bar was tagged with, then restarts the
            // close countdown.
            int max = seekBar.getMax();
            float newBrightness = (float) seekBar.getProgress() / max;
            String prefKeyword = (String) seekBar.getTag();
            sharedPref.edit().putFloat(prefKeyword, newBrightness).apply();
            handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);
        }
    };

    View.OnClickListener screenOnClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Screen-on mode: no brightness override, screen kept on, menu closed, and the mode
            // saved with -1 brightness.
            ImageButton saverButton = findViewById(R.id.screenSaverButton);
            saverButton.setImageResource(Clock.SAVER_MODE_ICONS[Clock.SAVER_MODE_SCREEN_ON]);
            saverButton.setTag(Clock.SAVER_MODE_SCREEN_ON);
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // -1 returns brightness control to the system.
            params.screenBrightness = -1.0f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            closeAllMenu();
            menuDisplaying = false;
            handler.removeCallbacks(closeMenuRunner);

            // Both the mode and its brightness are persisted, so onCreate restores them.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(KEY.screenSaverMode, Clock.SAVER_MODE_SCREEN_ON).putFloat(KEY.screenOnBrightness, -1.0f)
                    .apply();
        }
    };

    View.OnClickListener sleepClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sleep mode: applies the saved sleep brightness and clears keep-screen-on so the
            // system timeout can turn the screen off.
            ImageButton saverButton = findViewById(R.id.screenSaverButton);
            saverButton.setImageResource(Clock.SAVER_MODE_ICONS[Clock.SAVER_MODE_SLEEP]);
            saverButton.setTag(Clock.SAVER_MODE_SLEEP);
            float sleepBrightness = sharedPref.getFloat(KEY.sleepBrightness, defScreenBrightness[Clock.SAVER_MODE_SLEEP]);
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = sleepBrightness;
            window.setAttributes(params);
            // With the flag cleared, ClockRunner will find the screen off and switch to
            // offScreenRunner.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The bar is shown tagged with the sleep key so adjustments are saved for this mode.
            SeekBar brightnessBar = findViewById(R.id.brightnessBar);
            brightnessBar.setProgress((int) (sleepBrightness * brightnessBar.getMax()));
            brightnessBar.setTag(KEY.sleepBrightness);
            brightnessBar.setVisibility(View.VISIBLE);

            // The mode buttons stay visible until the restarted countdown closes the menu.
            handler.removeCallbacks(closeMenuRunner);
            handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);

            // Only the mode is saved here; brightness is saved when the bar is released.
            sharedPref.edit().putInt(KEY.screenSaverMode, Clock.SAVER_MODE_SLEEP).apply();
        }
    };

    View.OnClickListener normalClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Normal mode: saved normal brightness with the screen kept on; otherwise the same
            // steps as sleep.
            ImageButton saverButton = findViewById(R.id.screenSaverButton);
            saverButton.setImageResource(Clock.SAVER_MODE_ICONS[Clock.SAVER_MODE_NORMAL]);
            saverButton.setTag(Clock.SAVER_MODE_NORMAL);
            float normalBrightness = sharedPref.getFloat(KEY.normalBrightness, defScreenBrightness[Clock.SAVER_MODE_NORMAL]);
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = normalBrightness;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SeekBar brightnessBar = findViewById(R.id.brightnessBar);
            brightnessBar.setProgress((int) (normalBrightness * brightnessBar.getMax()));
            brightnessBar.setTag(KEY.normalBrightness);
            brightnessBar.setVisibility(View.VISIBLE);

            handler.removeCallbacks(closeMenuRunner);
            handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);

            sharedPref.edit().putInt(KEY.screenSaverMode, Clock.SAVER_MODE_NORMAL).apply();
        }
    };

    View.OnClickListener nightClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Night mode: saved night brightness, defaulting to the Clock night value, with the
            // screen kept on.
            ImageButton saverButton = findViewById(R.id.screenSaverButton);
            saverButton.setImageResource(Clock.SAVER_MODE_ICONS[Clock.SAVER_MODE_NIGHT]);
            saverButton.setTag(Clock.SAVER_MODE_NIGHT);
            float nightBrightness = sharedPref.getFloat(KEY.nightBrightness, defScreenBrightness[Clock.SAVER_MODE_NIGHT]);
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = nightBrightness;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SeekBar brightnessBar = findViewById(R.id.brightnessBar);
            brightnessBar.setProgress((int) (nightBrightness * brightnessBar.getMax()));
            brightnessBar.setTag(KEY.nightBrightness);
            brightnessBar.setVisibility(View.VISIBLE);

            handler.removeCallbacks(closeMenuRunner);
            handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);

            sharedPref.edit().putInt(KEY.screenSaverMode, Clock.SAVER_MODE_NIGHT).apply();
        }
    };

    /**
     * Automatic menu close, posted after MENU_CLOSE_DELAY by each menu action.
     */
    private final Runnable closeMenuRunner = new Runnable() {
        @Override
        public void run() {
            closeAllMenu();
            menuDisplaying = false;
        }
    };

    /*** runner to monitor battery level */
    private final Runnable batteryRunner = new Runnable() {
        @Override
        public void run() {
            showBatteryLevel();
            // Removing before re-posting keeps exactly one pending battery poll.
            handler.removeCallbacks(batteryRunner);
            handler.postDelayed(batteryRunner, BATTERY_POLL_INTERVAL);
        }
    };

    /*** runner to monitor screenOn/screenOff during clock runner */
    private final Runnable offScreenRunner = new Runnable() {
        @Override
        public void run() {
            // Clock and battery updates stay stopped while the screen is off; polling continues
            // every SCREEN_POLL_INTERVAL, and both resume immediately once it is on.
            handler.removeCallbacks(offScreenRunner);
            handler.removeCallbacks(clockRunner);
            handler.removeCallbacks(batteryRunner);
            if (!isScreenOn()) {
                handler.postDelayed(offScreenRunner, SCREEN_POLL_INTERVAL);
            } else {
                handler.post(clockRunner);
                handler.post(batteryRunner);
            }
        }
    };

    /**
     * main runner to display time and safe to screen off
     */
    private final class ClockRunner implements Runnable {
        /**
         * msecLast is the millisecond part at the previous run and msDelay the adaptive delay to
         * the next one.
         */
        int msecLast, msDelay;
        /**
         * Movement countdown in minute changes; a negative value disables movement.
         */
        int moveDelay;
        /**
         * Reused calendars: cal holds the last drawn time, now the current time.
         */
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        ClockRunner() {}

        /**
         * Clock Runner
         * @param millisecond
         * @param delay
         * @param moveDelay
         */
        void set(int millisecond, int delay, int moveDelay) {
            // Full reset used by onStart.
            this.msecLast = millisecond;
            this.msDelay = delay;
            this.moveDelay = moveDelay;
        }

        /**
         * Restarts only the movement countdown, used when the menu opens, without disturbing
         * timing.
         */
        void set(int moveDelay) {
            this.moveDelay = moveDelay;
        }

        @Override
        public void run() {
            // update local variables
            Date now = new Date();

            // Compares the last drawn time with the current time field by field; only visible
            // views trigger updates.
            cal.setTime(ClockLaunch.this.date);
            this.now.setTime(now);

            boolean updateDay = dateView.isVisible() && cal.get(Calendar.DAY_OF_YEAR) != this.now.get(Calendar.DAY_OF_YEAR);
            boolean updateAMPM = AMPMView.isVisible() && cal.get(Calendar.AM_PM) != this.now.get(Calendar.AM_PM);
            boolean updateHour = hrMinView.isVisible() && cal.get(Calendar.HOUR_OF_DAY) != this.now.get(Calendar.HOUR_OF_DAY);
            boolean updateMinute = hrMinView.isVisible() && cal.get(Calendar.MINUTE) != this.now.get(Calendar.MINUTE);
            // Seconds are refreshed on every run while shown.
            boolean updateSecond = secondView.isVisible();

            // An hour or AM/PM change rebuilds the whole time through displayTime, since the hour
            // width may change, and also redraws AM/PM and seconds; a null position keeps the
            // moved position.
            boolean updateTime = updateAMPM | updateHour;
            if (updateTime) {
                displayTime(now, null);
            } else {
                // Otherwise only the text changes, without rebuilding boxes.
                if (updateMinute) {
                    sdf.applyPattern(hrMinFormat);
                    String strHrMin = sdf.format(now);
                    hrMinView.setText(strHrMin);
                }
                if (updateSecond) {
                    sdf.applyPattern(secondFormat);
                    String strSecond = sdf.format(now);
                    secondView.setText(strSecond);
                }
            }

            // On a day change the date is rebuilt, in full form if the menu is open.
            if (updateDay) {
                displayDate(now, null, menuDisplaying);
            }

            // Movement happens only on minute changes: with a countdown of 1 the first change
            // decrements it to 0 and every later change moves. An hour change also changes the
            // minute, so it moves too.
            if (moveDelay >= 0 && updateMinute) {
                // bouncing clock right and left
                if (moveDelay > 0) {
                    moveDelay--;
                } else {
                    computeClockMovement(timeMove, dateMove);
                    // Time, AM/PM and seconds move by the same vector; the date moves only
                    // horizontally.
                    hrMinView.moveTextBy(timeMove.x, timeMove.y);
                    AMPMView.moveTextBy(timeMove.x, timeMove.y);
                    secondView.moveTextBy(timeMove.x, timeMove.y);
                    dateView.moveTextBy(dateMove.x, 0f);
                }
            }
            clockView.invalidate();

            // set property for next time update
            date = now;

            // The clock is read again after drawing so the delay is based on the current
            // millisecond.
            cal.setTime(new Date());
            int msec = cal.get(Calendar.MILLISECOND);
            // Without seconds the run waits until the next minute: at second 20 the extra delay is
            // 60000 − 21000 = 39000 ms, plus msDelay.
            int second = cal.get(Calendar.SECOND);
            // without second display, wait until the next minute
            int secdly = secondView.isVisible() ? 0 : 60000 - (1 + second) * 1000;

            /*
            adjust delay time to complete the loop for each second hit
            delay time is limited to at most 1001 milliseconds
             */
            int timeDiff = msec + 1000 - msecLast;
            // The elapsed time is msec + 1000 − msecLast; 1000 or more shortens the delay by 50,
            // under 950 lengthens it by 50. It is then clamped to at least 1001 − msec, so the run
            // lands just after the next second boundary, and at most 1001. Example: previous 10,
            // now 40 gives 1030, so 1000 becomes 950, then max(961, 950) = 961.
            msDelay -= (timeDiff >= 1000 ? 50 : 0);
            msDelay += (timeDiff < 950 ? 50: 0);
            msDelay = Math.max(1001 - msec, msDelay);
            msDelay = Math.min(msDelay, 1001);

            msecLast = msec;
            // Removing before posting keeps a single pending clock run.
            handler.removeCallbacks(this);
            handler.removeCallbacks(offScreenRunner);
            // With the screen off this runner stops and offScreenRunner polls until it is on
            // again.
            if (!isScreenOn()) {
                handler.postDelayed(offScreenRunner, SCREEN_POLL_INTERVAL);
            } else {
                handler.postDelayed(this, msDelay + secdly);
            }
        }
    }

    /**
     * dialog fragment for displaying POWER CONNECT option
     */
    public static class BatteryDialogFragment extends AppCompatDialogFragment {
        /**
         * A checkbox tap saves the preference, enables or disables the disconnect receiver
         * immediately, and dismisses the dialog; the host activity must be ClockLaunch.
         */
        View.OnClickListener powerCheckBoxClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClockLaunch activity = (ClockLaunch) getActivity();
                boolean checked = ((CheckBox) v).isChecked();
                activity.sharedPref.edit().putBoolean(KEY.ACLaunchable, checked).apply();
                activity.enablePowerConnectReceiver(checked, Intent.ACTION_POWER_DISCONNECTED);
                dismiss();
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The layout is inflated without a parent because the dialog supplies the container.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_battery, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.batteryTitle)
                    .setView(v);
            return builder.create();
        }

        @Override
        public void onStart() {
            // The checkbox is set up here, after the dialog exists, initialized from the stored
            // preference.
            super.onStart();
            ClockLaunch activity = (ClockLaunch) getActivity();
            SharedPreferences sharedPref = activity.sharedPref;
            boolean pref_powerConnect = sharedPref.getBoolean(KEY.ACLaunchable, false);
            CheckBox powerConnectCheckBox = getDialog().findViewById(R.id.powerConnectCheckbox);
            powerConnectCheckBox.setChecked(pref_powerConnect);
            powerConnectCheckBox.setOnClickListener(powerCheckBoxClicker);
        }
    }

    /**
     * show the battery dialog
     */
    View.OnClickListener batteryClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the power connect option dialog under the tag "battery".
            BatteryDialogFragment df = new BatteryDialogFragment();
            df.show(getSupportFragmentManager(), "battery");
        }
    };

    /**
     * open the settings activity
     */
    View.OnClickListener settingClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the current page, whether the interstitial was created, and the consent flag;
            // onActivityResult reads the matching extras back under REQUEST_MENU_ID.
            Intent intent = new Intent(v.getContext(), ClockSettings.class);
            intent.putExtra(pkgName + ".subMenuId", subMenuId);
            intent.putExtra(pkgName + ".adMobInited", interAd != null);
            intent.putExtra(pkgName + ".hasAdMobExtra", hasAdMobExtra);
            startActivityForResult(intent, REQUEST_MENU_ID);
        }
    };

    /**
     * Listen to alarmButton and handle the alarm call
     */
    View.OnClickListener alarmClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // API 19 and later opens the alarm list, older versions the set-alarm screen;
                // without a handling app a toast is shown.
                String action = (Build.VERSION.SDK_INT >= 19? AlarmClock.ACTION_SHOW_ALARMS : AlarmClock.ACTION_SET_ALARM);
                Intent intent = new Intent(action);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Util.ShowToastMessage(v.getContext(), new int[]{R.string.alarmAppNotFound});
            }
        }
    };

    /**
     * toggle the sub menu display on clock click
     */
    View.OnClickListener clockClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing cancels the pending automatic close.
            if (menuDisplaying) {
                menuDisplaying = false;
                closeAllMenu();
                handler.removeCallbacks(closeMenuRunner);
            } else {
                menuDisplaying = true;
                // Opening forces all icons visible, shows the full date at the base positions and
                // restarts movement, as in screenSaverClicker.
                showMenuIcons(false, true);

                handler.postDelayed(closeMenuRunner, MENU_CLOSE_DELAY);

                displayTime(date, timePosition);
                displayDate(date, datePosition, true);
                clockView.invalidate();
                if (clockMovable) {
                    timeMove.x *= (Math.random() < 0.5? -1.f: +1.f);
                    timeMove.y = Math.abs(timeMove.y);
                    dateMove.x = timeMove.x;
                    clockRunner.set(MOVE_DELAY);
                }
            }
        }
    };

    /**
     * reload interstitial ad after it has been closed
     */
    class InterAdListener extends AdListener {
        /**
         * Loads the next ad as soon as one closes, so a later onResume has one ready.
         */
        @Override
        public void onAdClosed() {
            interAd.loadAd(adRequest);
        }
    }

    /**
     * Check SharedPreferences for version
     * clear all preference if version is 0 or unknown
     * reset to current version integer
     * @param sharedPref
     * @return true for the finish requires
     */
    static boolean checkPreferenceVersion(SharedPreferences sharedPref) {
        // A missing version reads as 0: preferences are cleared and stamped with the current
        // version. Version 100 keeps all values but shifts the stored screen saver mode up by one,
        // e.g. 2 becomes 3. The current version is left unchanged. Any other version is cleared
        // and stamped too, and only that case returns true so onCreate finishes.
        int prefVersion = sharedPref.getInt(KEY.prefVersion, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        switch (prefVersion) {
            case 100:       // keep all value except screenSaverMode
                int screenSaverMode = 1 + sharedPref.getInt(KEY.screenSaverMode, 0);
                editor.putInt(KEY.screenSaverMode, screenSaverMode);
                editor.putInt(KEY.prefVersion, KEY.VERSION).apply();
                return false;
            case 0:
                editor.clear();
                editor.putInt(KEY.prefVersion, KEY.VERSION).apply();
                return false;
            case KEY.VERSION:
                return false;

            default:    // no other valid prefVersion
                editor.clear();
                editor.putInt(KEY.prefVersion, KEY.VERSION).apply();
                return true;
        }
    }
}
