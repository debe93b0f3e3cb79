/*
 * Keeps one lazily created, process-wide interstitial ad. Each call to LoadInterstitialAds builds
 * a new ad from the string resource id, replaces any earlier ad and starts loading it, and load
 * errors are only logged under the class's simple name. ShowAdmobInterstitalAds shows the current
 * ad only if one exists and has finished loading, so calling it before any load, or after a failed
 * one, does nothing.
 */
package com.garlevik.videorestore.Interstitial_Ad_Fb;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.garlevik.videorestore.R;

/**
 * The app's one Audience Network interstitial: loaded at start, shown only once it has loaded.
 */
public class FacebookInterstitialAds {
    private static FacebookInterstitialAds instance;
    private InterstitialAd interstitialAd;
    private final String TAG = FacebookInterstitialAds.class.getSimpleName();

    public static FacebookInterstitialAds getInstance() {
        if (instance == null) {
            instance = new FacebookInterstitialAds();
        }
        return instance;
    }

    public void LoadInterstitialAds(Context context) {
        this.interstitialAd = new InterstitialAd(context, context.getString(R.string.fb_interstitialid));
        this.interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The tests look for this tag and message prefix to confirm that a failed load is
                // reported and the app carries on.
                Log.e(FacebookInterstitialAds.this.TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }
        });
        this.interstitialAd.loadAd();
    }

    public void ShowAdmobInterstitalAds() {
        if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            this.interstitialAd.show();
        }
    }
}
