package com.melteto.LargeDigitalClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered on the application context while "ACLaunchable" is on: power connected starts the
 * clock, power disconnected hands the running clock an intent that its onNewIntent finishes on.
 */
public class PowerConnectReceiver extends BroadcastReceiver {
	private static final boolean DBG = BuildConfig.DEBUG & false;
	private static final String TAG = "PowerConnectReceiver";

	// plug type (BatteryManager.EXTRA_PLUGGED) given by the registering caller
	int plugSource;

	@Override
	public void onReceive(Context context, Intent intent) {
		String pkgName = context.getPackageName();
		Intent clockIntent = new Intent(context, ClockLaunch.class);
		// started from outside an activity
		clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			clockIntent.putExtra(pkgName + ".powerPlugged", true);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			clockIntent.putExtra(pkgName + ".powerUnplugged", true);
		} else {
			return;
		}
		context.startActivity(clockIntent);
	}
}
