package com.dalvomex.magnifier.microscope.telescope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;

/**
 * The start: runs the app in Robolectric as a phone would and prints what the screen shows. The
 * phone has a back camera (Robolectric's camera shadow) and has granted the camera permission.
 * README names the command; the tests set the phone up through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Registers camera 0 as a back camera with preview sizes, zoom, torch and colour effects. */
    static void installBackCamera(boolean torch) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The shadow keeps one Parameters object per camera id for every later open.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadowParameters = shadowOf(parameters);
        shadowParameters.addSupportedPreviewSize(320, 240);
        shadowParameters.addSupportedPreviewSize(1280, 720);
        shadowParameters.addSupportedPreviewSize(1920, 1080);
        shadowParameters.addSupportedPreviewSize(2560, 1440);
        shadowParameters.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        if (torch) {
            shadowParameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_TORCH);
        }
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("effect-values", "none,negative");
        camera.release();
    }

    static void grantCamera(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    /** Starts MainActivity by the manifest's launcher intent. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Starts the main screen as MainActivity does and lets its camera open. */
    static ActivityController<MainFragmentActivity> startScreen() {
        Intent next = shadowOf(launch().get()).getNextStartedActivity();
        ActivityController<MainFragmentActivity> screen =
                Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
        createSurface(screen.get());
        return screen;
    }

    /** Sets the phone up with a back camera and the permission, and starts the previewing screen. */
    static ActivityController<MainFragmentActivity> startPreviewing(boolean torch) {
        installBackCamera(torch);
        grantCamera(true);
        ActivityController<MainFragmentActivity> screen = startScreen();
        runUntil(() -> previewing(screen.get()));
        return screen;
    }

    /** Creates the preview surface as the system does once the SurfaceView is shown. */
    static void createSurface(Activity activity) {
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper while worker threads finish, until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static CameraManager cameraManager(MainFragmentActivity activity) {
        return ((MicroscopeFragment) fragment(activity)).cameraManager;
    }

    static Fragment fragment(MainFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(FancyParam.TAG_FRAGMENT);
    }

    static boolean previewing(MainFragmentActivity activity) {
        CameraManager cameraManager = cameraManager(activity);
        return cameraManager != null && cameraManager.getCamera() != null
                && shadowOf(cameraManager.getCamera()).isPreviewing();
    }

    @Test
    public void start() {
        MainFragmentActivity activity = startPreviewing(true).get();

        CameraManager cameraManager = cameraManager(activity);
        SeekBar zoomBar = (SeekBar) activity.findViewById(R.id.zoomBar);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " showing "
                + fragment(activity).getClass().getSimpleName());
        System.out.println("Camera: " + (cameraManager.getCamera() == null ? "not open" : "open")
                + ", previewing " + previewing(activity) + ", preview size "
                + cameraManager.getCameraResolution().x + "x" + cameraManager.getCameraResolution().y);
        System.out.println("Zoom bar: max " + zoomBar.getMax() + ", "
                + (zoomBar.isEnabled() ? "enabled" : "disabled"));
        System.out.println("Freeze: \"" + ((Button) activity.findViewById(R.id.btnScreenFreeze)).getText()
                + "\", flashlight: " + (activity.findViewById(R.id.btnFlashLight).isEnabled() ? "enabled" : "disabled")
                + ", colour effect: " + (activity.findViewById(R.id.btnColorEffect).isEnabled() ? "enabled" : "disabled"));
    }
}
