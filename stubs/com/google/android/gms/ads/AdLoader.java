/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * that the app calls. No ad is served offline: a load fails with the no-fill code, unless an ad was
 * put in for its ad unit with serveAppInstallAd. Either answer is posted to the main thread, as the
 * SDK answers later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.HashMap;
import java.util.Map;

public class AdLoader {
    private static final int ERROR_CODE_NO_FILL = 3;
    private static final Map<String, NativeAppInstallAd> servedAds = new HashMap<>();

    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        appInstallAdLoadedListener = builder.appInstallAdLoadedListener;
        adListener = builder.adListener;
    }

    /** After this, each load for adUnitId hands ad to the app-install listener. */
    public static void serveAppInstallAd(String adUnitId, NativeAppInstallAd ad) {
        servedAds.put(adUnitId, ad);
    }

    public void loadAd(AdRequest adRequest) {
        final NativeAppInstallAd ad = servedAds.get(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad != null && appInstallAdLoadedListener != null) {
                    appInstallAdLoadedListener.onAppInstallAdLoaded(ad);
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
