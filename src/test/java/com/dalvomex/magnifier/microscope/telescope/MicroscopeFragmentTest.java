/*
 * Exercises MicroscopeFragment inside MainFragmentActivity on Robolectric's shadow camera: opening
 * and reopening the camera across pause and resume, the zoom bar, failures to open or drive the
 * camera, the rating prompt, the loss and return of the camera permission, and the
 * auto-termination countdown. Most tests start through AppStart and keep the activity controller
 * in the controller field, so helpers can pause and resume the same activity. Each wait for the
 * camera goes through runUntil because opening completes off the main thread.
 */
package com.dalvomex.magnifier.microscope.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The magnifier screen. */
@RunWith(RobolectricTestRunner.class)
public class MicroscopeFragmentTest {

    /** A phone whose camera can't be opened. */
    @Implements(Camera.class)
    public static class ShadowNoCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Set by startPreviewing, or by a test, before pauseAndResume is used; pauseAndResume
     * dereferences it.
     */
    private ActivityController<MainFragmentActivity> controller;

    private MainFragmentActivity startPreviewing() {
        controller = AppStart.startPreviewing(true);
        return controller.get();
    }

    /**
     * Pauses, resumes and waits for the reopened camera to preview, so the caller sees a live
     * camera again.
     */
    private void pauseAndResume() {
        controller.pause().resume();
        AppStart.runUntil(() -> AppStart.previewing(controller.get()));
    }

    @Test
    public void previewOpensTheBackCameraAndReopensAfterPause() {
        AppStart.installBackCamera(true);
        AppStart.grantCamera(true);
        controller = AppStart.startScreen();
        MainFragmentActivity activity = controller.get();
        View progress = activity.findViewById(R.id.progressLayout);
        // The progress layout shows while the camera is opening and is gone once the preview runs.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppStart.runUntil(() -> AppStart.previewing(activity));
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Camera camera = AppStart.cameraManager(activity).getCamera();
        Camera.Parameters parameters = camera.getParameters();
        // Of the installed sizes 320x240, 1280x720, 1920x1080 and 2560x1440, the fragment picks
        // 1920x1080, not the largest.
        assertEquals(1920, parameters.getPreviewSize().width);
        assertEquals(1080, parameters.getPreviewSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(-300, parameters.getFocusAreas().get(0).rect.left);
        assertEquals(100, parameters.getMeteringAreas().get(0).rect.right);
        // The display orientation equals the 90 set in the camera info by installBackCamera.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        controller.pause();
        // Pausing releases the camera and clears it from the manager before resume opens a fresh
        // instance.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(AppStart.cameraManager(activity).getCamera());
        controller.resume();
        AppStart.runUntil(() -> AppStart.previewing(activity));
        assertNotEquals(camera, AppStart.cameraManager(activity).getCamera());
        assertTrue(AppStart.previewing(activity));

        // Leaving while the camera is still being opened: the late result keeps no camera.
        controller.pause().resume().pause();
        // Here the wait is on the progress layout, not the preview, because the open that finishes
        // after the pause must leave no camera behind.
        AppStart.runUntil(() -> progress.getVisibility() == View.GONE);
        assertNull(AppStart.cameraManager(activity).getCamera());
        controller.resume();
        AppStart.runUntil(() -> AppStart.previewing(activity));
        assertTrue(AppStart.previewing(activity));
    }

    @Test
    public void zoomBarSetsTheZoomAndRestoresItAfterPause() {
        MainFragmentActivity activity = startPreviewing();
        SeekBar zoomBar = (SeekBar) activity.findViewById(R.id.zoomBar);
        assertTrue(zoomBar.isEnabled());
        // The bar's maximum is the max-zoom of 30 installed by AppStart, and progress maps one to
        // one onto the zoom index: 12 gives 12.
        assertEquals(30, zoomBar.getMax());
        zoomBar.setProgress(12);
        Camera.Parameters parameters = AppStart.cameraManager(activity).getCamera().getParameters();
        assertEquals(12, parameters.getZoom());

        controller.pause();
        // A newly opened driver starts unzoomed.
        parameters.setZoom(0);
        // Resume restores the bar's 12 on the new camera, undoing the reset to 0.
        controller.resume();
        AppStart.runUntil(() -> AppStart.previewing(activity));
        assertEquals(12, AppStart.cameraManager(activity).getCamera().getParameters().getZoom());
    }

    @Test
    public void zoomBarStaysDisabledWithoutZoom() {
        AppStart.installBackCamera(true);
        // The change is made on the parameters kept for camera 0 before the screen starts, so the
        // fragment's camera sees zoom as unsupported.
        Camera.open(0).getParameters().set("zoom-supported", "false");
        AppStart.grantCamera(true);
        MainFragmentActivity activity = AppStart.startScreen().get();
        AppStart.runUntil(() -> AppStart.previewing(activity));
        assertFalse(activity.findViewById(R.id.zoomBar).isEnabled());
    }

    @Test
    @Config(shadows = ShadowNoCamera.class)
    public void noCameraOffersClose() {
        AppStart.grantCamera(true);
        MainFragmentActivity activity = AppStart.startScreen().get();
        // The failed open reports through a dialog that appears later, so the test waits for it.
        // By then the progress layout is gone, and the positive button finishes the activity.
        AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_nocamera), shadowOf(dialog).getMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void driverFailureShowsTheInitialError() {
        // No camera info is registered, so openDriver fails on the opened camera.
        AppStart.grantCamera(true);
        MainFragmentActivity activity = AppStart.startScreen().get();
        AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.msg_qr_initial_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(AppStart.previewing(activity));
    }

    @Test
    public void ratingPromptShowsOnceAndYesOpensTheStorePage() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting SHOWFLAG before the screen starts makes the rating dialog appear once the
        // preview is up.
        app.getSharedPreferences("RATINGDATA", 0).edit().putBoolean("SHOWFLAG", true).commit();
        // No app takes market: here, only a browser takes http.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the http store page, so that, with activity checks on, that URL
        // can be started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        MainFragmentActivity activity = startPreviewing();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rating_desc), shadowOf(dialog).getMessage());
        // Showing the prompt clears SHOWFLAG, which is why the pause and resume below open no
        // second dialog.
        assertFalse(app.getSharedPreferences("RATINGDATA", 0).getBoolean("SHOWFLAG", true));
        pauseAndResume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The neutral button is the yes choice: it sets RATEFLAG and starts the http store page
        // that the browser was registered for.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("RATINGDATA", 0).getBoolean("RATEFLAG", false));
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Starts previewing, then refuses the permission and pauses and resumes, after which the
     * screen holds PermissionFragment in place of MicroscopeFragment.
     */
    private MainFragmentActivity takePermissionAway() {
        MainFragmentActivity activity = startPreviewing();
        AppStart.grantCamera(false);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void permissionTakenAwayIsAskedAgain() {
        MainFragmentActivity activity = takePermissionAway();
        assertTrue(AppStart.fragment(activity) instanceof PermissionFragment);
        assertFalse(activity.getActionBar().isShowing());
        // The support library keeps the fragment's code in the low 16 bits.
        assertEquals(6000, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);

        AppStart.grantCamera(true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.fragment(activity) instanceof MicroscopeFragment);
    }

    @Test
    public void secondRefusalOffersClose() {
        MainFragmentActivity activity = takePermissionAway();
        // After the first refusal, one more pause and resume brings the close dialog instead of a
        // second request.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_no_camera_permission), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /**
     * Worked timeline with AUTO_TERMINATION_MINUTES at 10: eleven minutes paused do nothing,
     * because onPause removes the pending finish. After resume the countdown starts again from
     * zero, so 9:59 leaves the activity open and the tenth minute finishes it.
     */
    @Test
    public void autoTerminationFinishesAfterTheSetTimeResumed() {
        MainFragmentActivity activity = startPreviewing();
        Duration limit = Duration.ofMinutes(AutoTerminationTimer.AUTO_TERMINATION_MINUTES);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(limit.plusMinutes(1));
        assertFalse(activity.isFinishing());

        pauseAndResume();
        shadowOf(Looper.getMainLooper()).idleFor(limit.minusSeconds(1));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
