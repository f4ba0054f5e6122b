// Stand-in for the Mobile Ads SDK, which no registry here serves: there is no ad server here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
