package app.ads;

import android.app.Activity;

import app.config.BuildSettings;

/**
 * Stand-in for the interstitial ad service (full-screen ads shown between screens). There is no ad
 * network here: no ad is ever loaded, so it is never ready and showing it does nothing.
 */
public class InterstitialAd {

    public void setup(Activity activity, BuildSettings settings) {
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void showInterstitial() {
        show();
    }
}
