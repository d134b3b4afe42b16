/*
 * Drives MainActivity from the launcher and checks its three outcomes. With the camera permission
 * it counts the launch in the RATINGDATA preferences, starts MainFragmentActivity and finishes.
 * Without the permission it requests it and, on a later resume, offers only a close dialog. A
 * CLOSE command finishes it at once. Each test reads the counters through ratingData, which start
 * empty.
 */
package com.dalvomex.magnifier.microscope.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences ratingData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
    }

    @Test
    public void grantedLaunchCountsAndStartsTheMainScreen() {
        AppStart.grantCamera(true);
        ActivityController<MainActivity> first = AppStart.launch();
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        // Worked count: one launch stores APPCOUNT 1 with SHOWFLAG still false; after two more
        // launches APPCOUNT is 3 and SHOWFLAG has been set, the flag that MicroscopeFragmentTest
        // presets to bring up the rating prompt.
        assertEquals(1, ratingData().getInt("APPCOUNT", 0));
        assertFalse(ratingData().getBoolean("SHOWFLAG", false));

        AppStart.launch();
        AppStart.launch();
        assertEquals(3, ratingData().getInt("APPCOUNT", 0));
        assertTrue(ratingData().getBoolean("SHOWFLAG", false));
    }

    @Test
    public void withoutPermissionItAsksOnceThenOffersClose() {
        AppStart.grantCamera(false);
        ActivityController<MainActivity> controller = AppStart.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(FancyParam.REQUEST_CAMERA, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The request alone leaves the activity open.
        assertFalse(controller.get().isFinishing());

        // The pause and resume that follow the request bring up the close dialog. Its positive
        // button leads to finish, which may come from posted work, hence runUntil.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.msg_no_camera_permission),
                shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.runUntil(controller.get()::isFinishing);
        assertTrue(controller.get().isFinishing());
        // A refused launch is not counted.
        assertEquals(0, ratingData().getInt("APPCOUNT", 0));
    }

    @Test
    public void closeCommandFinishesAtOnce() {
        AppStart.grantCamera(true);
        // An explicit intent carrying ACTIONCOMMAND=CLOSE, with the permission granted, so only
        // the extra can explain the immediate finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ACTIONCOMMAND", "CLOSE");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ratingData().getInt("APPCOUNT", 0));
    }
}
