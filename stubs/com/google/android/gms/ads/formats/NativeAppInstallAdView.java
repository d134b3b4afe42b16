/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * that the app calls: it keeps each asset view set on it and the ad, and drops them in destroy().
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class NativeAppInstallAdView extends FrameLayout {
    private final Map<String, View> assetViews = new HashMap<>();
    private NativeAd nativeAd;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) { assetViews.put("headline", view); }

    public View getHeadlineView() { return assetViews.get("headline"); }

    public void setImageView(View view) { assetViews.put("image", view); }

    public View getImageView() { return assetViews.get("image"); }

    public void setBodyView(View view) { assetViews.put("body", view); }

    public View getBodyView() { return assetViews.get("body"); }

    public void setCallToActionView(View view) { assetViews.put("callToAction", view); }

    public View getCallToActionView() { return assetViews.get("callToAction"); }

    public void setIconView(View view) { assetViews.put("icon", view); }

    public View getIconView() { return assetViews.get("icon"); }

    public void setPriceView(View view) { assetViews.put("price", view); }

    public View getPriceView() { return assetViews.get("price"); }

    public void setStarRatingView(View view) { assetViews.put("starRating", view); }

    public View getStarRatingView() { return assetViews.get("starRating"); }

    public void setStoreView(View view) { assetViews.put("store", view); }

    public View getStoreView() { return assetViews.get("store"); }

    /**
     * In this stub the ad is only stored, whereas the SDK's view also registers the ad so that its
     * asset views report impressions and clicks.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public void destroy() {
        assetViews.clear();
        nativeAd = null;
    }
}
