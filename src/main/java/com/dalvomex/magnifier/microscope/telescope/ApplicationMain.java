/*
 * Initializes the Mobile Ads SDK when the process starts and keeps two native app-install ads, an
 * exit slot and a menu slot, loaded ahead of time for other screens to show. Each slot is driven
 * by a status string. The restart methods set it to "RUNNING" and call the matching load method.
 * That method builds an AdLoader whose loaded callback inflates a layout, binds the ad's assets
 * into it and sets "SUCCESS", while the AdListener sets "FAIL" (dropping the view) or "ONLOAD".
 * Screens take the ready views through the getters, and destroyAdvanceMenuAD empties the menu slot
 * so that the next restart requests a new ad.
 */
package com.dalvomex.magnifier.microscope.telescope;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.util.List;

/************************************************************************************
 * Application
 *
 * Description: Main application class.
 *
 ***********************************************************************************/
public class ApplicationMain extends Application {
    /**
     * Each ad slot holds at most one inflated, bound native ad view. It stays null until a load
     * succeeds and is cleared again on a failed load or by destroyAdvanceMenuAD.
     */
    private NativeAppInstallAdView advanceExitAD = null;
    private NativeAppInstallAdView advanceMenuAD = null;
    /**
     * Separate copy of the menu ad's icon, set while binding the menu ad and null when that ad has
     * no usable icon; destroyAdvanceMenuAD does not clear it.
     */
    private Drawable menuIcon = null;
    /**
     * Load status per slot: "" before any load or after a destroy, "RUNNING" while a request is
     * out, then "SUCCESS", "ONLOAD" or "FAIL" from the callbacks.
     */
    private String exitADStatus = "";
    private String menuADStatus = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statuses start empty so the two restart calls below are not stopped by their
        // RUNNING check.
        exitADStatus = "";
        menuADStatus = "";
        // The SDK is initialized before the first ad request; both slots then start loading right
        // away, menu first.
        MobileAds.initialize(this, FancyParam.DALVOMEX_APP_ID);
        restartAdvanceMenuAD();
        restartAdvanceExitAD();
    }

    private void loadAdvanceExitAD() {
        // A slot that already holds a view is reused: the status is marked SUCCESS and no request
        // is sent, so restartAdvanceExitAD alone never replaces a loaded exit ad.
        if (advanceExitAD != null) {
            exitADStatus = "SUCCESS";
            return;
        }

        // The request uses the exit ad unit; its callbacks arrive later, after this method has
        // returned with the status still RUNNING.
        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), FancyParam.DALVOMEX_EXIT1);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                // Inflated with no parent, so the view stays detached and its root layout
                // parameters are not applied until it is added to some layout.
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                advanceExitAD = (NativeAppInstallAdView) inflater.inflate(R.layout.native_advance_exit_content, null);
                // Binding happens before the status turns SUCCESS, so a view seen with SUCCESS is
                // already populated.
                initialAdvanceExitAdView(appInstallAd, advanceExitAD);
                exitADStatus = "SUCCESS";
            }
        });

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure any earlier view is destroyed and released, leaving the slot empty so
                // the next restart sends a fresh request.
                Log.v(FancyParam.TAG, "ExAD load fail:" + errorCode);
                if (advanceExitAD != null) {
                    advanceExitAD.destroy();
                    advanceExitAD = null;
                }
                exitADStatus = "FAIL";
            }

            @Override
            public void onAdLoaded() {
                // ONLOAD only changes the status; the view is untouched, and a later restart with
                // the view present still resolves to SUCCESS.
                exitADStatus = "ONLOAD";
            }
        };

        AdLoader adLoader = builder.withAdListener(adListener).build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    private void loadAdvanceMenuAD() {
        if (advanceMenuAD != null) {
            menuADStatus = "SUCCESS";
            return;
        }

        // Any exception while building or sending the menu request is swallowed here; the status
        // then stays RUNNING, and later restartAdvanceMenuAD calls return early.
        try {
            AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), FancyParam.DALVOMEX_ICON1);
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    advanceMenuAD = (NativeAppInstallAdView) inflater.inflate(R.layout.native_advance_menu_content, null);
                    initialAdvanceMenuAdView(appInstallAd, advanceMenuAD);
                    menuADStatus = "SUCCESS";
                }
            });

            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.v(FancyParam.TAG, "MeAD Fail:" + errorCode);
                    if (advanceMenuAD != null) {
                        advanceMenuAD.destroy();
                        advanceMenuAD = null;
                    }
                    menuADStatus = "FAIL";
                }

                @Override
                public void onAdLoaded() {
                    menuADStatus = "ONLOAD";
                }
            };

            AdLoader adLoader = builder.withAdListener(adListener).build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        } catch (Exception ignored) {}
    }

    /**
     * Registers the layout's child views with the ad view and copies the exit ad's assets into
     * them. Each asset has its own try block, so a missing view or a null asset, such as no icon,
     * leaves only that field at its layout default.
     */
    private void initialAdvanceExitAdView(NativeAppInstallAd installAd, NativeAppInstallAdView adView) {
        if (installAd == null || adView == null) {
            return;
        }

        try {
            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            adView.setImageView(adView.findViewById(R.id.appinstall_image));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setPriceView(adView.findViewById(R.id.appinstall_price));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
            adView.setStoreView(adView.findViewById(R.id.appinstall_store));
        } catch (Exception ignored) {}

        try {
            ((TextView) adView.getHeadlineView()).setText(installAd.getHeadline());
        } catch (Exception ignored) {
        }
        try {
            ((TextView) adView.getBodyView()).setText(installAd.getBody());
        } catch (Exception ignored) {
        }
        try {
            ((Button) adView.getCallToActionView()).setText(installAd.getCallToAction());
        } catch (Exception ignored) {
        }
        try {
            ((ImageView) adView.getIconView()).setImageDrawable(installAd.getIcon().getDrawable());
        } catch (Exception ignored) {
        }

        // Only the first image of the list is shown; an empty list leaves the image view
        // unchanged.
        try {
            List<NativeAd.Image> images = installAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
        } catch (Exception ignored) {
        }

        // Price, store and rating share one try block: if the price view is missing, the resulting
        // exception also skips the store and rating. Absent values are hidden with INVISIBLE,
        // which keeps their space in the layout.
        try {
            if (installAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(installAd.getPrice());
            }

            if (installAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(installAd.getStore());
            }

            if (installAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(installAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}

        // setNativeAd comes last, after setHeadlineView and the other setters have registered the
        // asset views, so the ad is linked with all its parts in place.
        try {
            adView.setNativeAd(installAd);
        } catch (Exception ignored) {}
    }

    /**
     * Binds the menu ad the same way as initialAdvanceExitAdView, and also keeps a copy of its
     * icon in menuIcon.
     */
    private void initialAdvanceMenuAdView(NativeAppInstallAd installAd, NativeAppInstallAdView adView) {
        if (installAd == null || adView == null) {
            return;
        }

        try {
            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            adView.setImageView(adView.findViewById(R.id.appinstall_image));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setPriceView(adView.findViewById(R.id.appinstall_price));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
            adView.setStoreView(adView.findViewById(R.id.appinstall_store));
        } catch (Exception ignored) {}

        try {
            ((TextView) adView.getHeadlineView()).setText(installAd.getHeadline());
        } catch (Exception ignored) {
        }

        try {
            ((TextView) adView.getBodyView()).setText(installAd.getBody());
        } catch (Exception ignored) {
        }

        try {
            ((Button) adView.getCallToActionView()).setText(installAd.getCallToAction());
        } catch (Exception ignored) {
        }

        try {
            ((ImageView) adView.getIconView()).setImageDrawable(installAd.getIcon().getDrawable());
        } catch (Exception ignored) {
        }

        // newDrawable().mutate() gives a drawable with its own state, so changes made through
        // menuIcon do not alter the icon shown in the ad view; a null anywhere along the chain
        // leaves menuIcon null.
        try {
            menuIcon = installAd.getIcon().getDrawable().getConstantState().newDrawable().mutate();
        } catch (Exception e) {
            menuIcon = null;
        }

        try {
            List<NativeAd.Image> images = installAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
        } catch (Exception ignored) {
        }

        try {
            if (installAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(installAd.getPrice());
            }

            if (installAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(installAd.getStore());
            }

            if (installAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(installAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}

        try {
            adView.setNativeAd(installAd);
        } catch (Exception ignored) {}
    }

    /**
     * Returns null until the exit ad has loaded, and again after a failed load.
     */
    public NativeAppInstallAdView getAdvanceExitAD() {
        return advanceExitAD;
    }

    public NativeAppInstallAdView getAdvanceMenuAD() {
        return advanceMenuAD;
    }

    /**
     * The menu slot is the only one with a public way to empty it. Clearing the status to "" lets
     * the next restartAdvanceMenuAD load a new ad instead of reusing the old one.
     */
    public void destroyAdvanceMenuAD() {
        Log.v(FancyParam.TAG, "MeAD destroyAdvanceMenuAD.");
        if (advanceMenuAD != null) {
            advanceMenuAD.destroy();
            advanceMenuAD = null;
        }
        menuADStatus = "";
    }

    /**
     * The RUNNING check keeps a second request from starting while one is out; any other status,
     * FAIL and SUCCESS included, lets the call through. A request whose callbacks never arrive
     * keeps the slot at RUNNING, so this method then returns early every time.
     */
    public void restartAdvanceExitAD() {
        if (exitADStatus != null) {
            if (exitADStatus.equals("RUNNING")) {
                return;
            }
        }

        // The status is set before the load call because loadAdvanceExitAD may overwrite it at
        // once with SUCCESS when a view is already held.
        exitADStatus = "RUNNING";
        loadAdvanceExitAD();
    }

    /**
     * Same check as restartAdvanceExitAD, applied to the menu slot.
     */
    public void restartAdvanceMenuAD() {
        if (menuADStatus != null) {
            if (menuADStatus.equals("RUNNING")) {
                return;
            }
        }

        menuADStatus = "RUNNING";
        loadAdvanceMenuAD();
    }

    public Drawable getMenuIcon() {
        return menuIcon;
    }
}
