/*
 * Runs whenever this receiver gets a broadcast, without checking the intent's action. If the
 * ACLaunchable preference is set, it registers a new PowerConnectReceiver for power-connected
 * broadcasts and keeps that receiver in ClockLaunch's static field.
 */
package com.melteto.LargeDigitalClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootCompletedReceiver extends BroadcastReceiver {
	private static final boolean DBG = BuildConfig.DEBUG & false;
	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Launch Clock on AC power connection
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(KEY.ACLaunchable, false)) {
			ClockLaunch.powerConnectReceiver = new PowerConnectReceiver();
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
			// A manifest receiver's own context cannot register receivers, so the application
			// context is used; the registration then lasts beyond this call.
			context.getApplicationContext().registerReceiver(ClockLaunch.powerConnectReceiver, intentFilter);
		}
	}
}
