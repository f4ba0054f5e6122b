// Stand-in for the AdMob mediation adapter, which no registry here serves: it only names the
// network that AdRequest.Builder.addNetworkExtrasBundle files extras under.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
