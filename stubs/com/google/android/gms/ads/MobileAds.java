/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Takes the app id and does nothing else: the stand-in needs no set-up. */
    public static void initialize(Context context, String applicationCode) {
    }
}
