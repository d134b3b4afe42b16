/*
 * Checks how ApplicationMain fills its two native app-install ad slots, exit and menu. Before any
 * ad is served both slots are null; after AD is served under each unit id and both loads are
 * restarted, both slots hold bound views; destroying the menu slot clears it again. The main
 * looper is idled after each step because the assertions expect the loads' results only once
 * posted work has run.
 */
package com.dalvomex.magnifier.microscope.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Native ads. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationMainTest {

    /**
     * Wraps a drawable as a NativeAd.Image that returns that same instance, so the tests can
     * compare the bound views' drawables by identity with assertSame.
     */
    private static NativeAd.Image image(final Drawable drawable) {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        };
    }

    /**
     * One fixed app-install ad shared by both slots. Its price is null and its store is set, which
     * lets the test check that a missing field hides its view while a present one stays visible.
     */
    private static final NativeAppInstallAd AD = new NativeAppInstallAd() {
        private final NativeAd.Image icon = image(new ColorDrawable(Color.RED));
        private final NativeAd.Image picture = image(new ColorDrawable(Color.BLUE));

        public CharSequence getHeadline() { return "Ruler"; }
        public CharSequence getBody() { return "Measure anything"; }
        public CharSequence getCallToAction() { return "Install"; }
        public NativeAd.Image getIcon() { return icon; }
        public List<NativeAd.Image> getImages() { return Collections.singletonList(picture); }
        public CharSequence getPrice() { return null; }
        public CharSequence getStore() { return "Store"; }
        public Double getStarRating() { return 4.5; }
    };

    @Test
    public void servedAdsAreBoundAndFailedLoadsLeaveTheSlotsEmpty() {
        ApplicationMain app = (ApplicationMain) RuntimeEnvironment.getApplication();
        // Runs any work posted at start-up; with nothing served yet, both slots must still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getAdvanceExitAD());
        assertNull(app.getAdvanceMenuAD());

        AdLoader.serveAppInstallAd(FancyParam.DALVOMEX_EXIT1, AD);
        AdLoader.serveAppInstallAd(FancyParam.DALVOMEX_ICON1, AD);
        app.restartAdvanceExitAD();
        app.restartAdvanceMenuAD();
        shadowOf(Looper.getMainLooper()).idle();

        NativeAppInstallAdView exit = app.getAdvanceExitAD();
        assertEquals("Ruler", ((TextView) exit.findViewById(R.id.appinstall_headline)).getText().toString());
        assertEquals("Measure anything", ((TextView) exit.getBodyView()).getText().toString());
        assertEquals("Install", ((TextView) exit.getCallToActionView()).getText().toString());
        assertEquals(4.5f, ((RatingBar) exit.getStarRatingView()).getRating(), 0.01f);
        // A null price gives INVISIBLE rather than GONE, so the layout keeps the price's space;
        // the store text "Store" keeps its view visible.
        assertEquals(View.INVISIBLE, exit.getPriceView().getVisibility());
        assertEquals(View.VISIBLE, exit.getStoreView().getVisibility());
        assertSame(AD.getImages().get(0).getDrawable(), ((ImageView) exit.getImageView()).getDrawable());

        Drawable shown = ((ImageView) app.getAdvanceMenuAD().getIconView()).getDrawable();
        assertSame(AD.getIcon().getDrawable(), shown);
        assertNotNull(app.getMenuIcon());
        // The menu icon is a different object from the icon drawn in the ad view, though neither
        // is null.
        assertNotSame(shown, app.getMenuIcon());

        app.destroyAdvanceMenuAD();
        assertNull(app.getAdvanceMenuAD());
    }
}
