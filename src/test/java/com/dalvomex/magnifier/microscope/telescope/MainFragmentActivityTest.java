/*
 * Starts the main screen on a previewing back camera through AppStart and exercises its freeze,
 * flashlight and colour effect buttons with performClick, reading the results from the shadowed
 * camera. Passing false to startPreviewing installs the camera without torch mode, which the
 * flashlight test uses to check that the button is disabled.
 */
package com.dalvomex.magnifier.microscope.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen and its three controls. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

    @Test
    public void mainScreenShowsTheMagnifierUnderTheActionBar() {
        MainFragmentActivity activity = AppStart.startPreviewing(true).get();
        assertTrue(AppStart.fragment(activity) instanceof MicroscopeFragment);
        // The fragment's view is attached directly to the frameLayout container that
        // MainFragmentActivity adds it into.
        assertEquals(R.id.frameLayout, ((android.view.View) AppStart.fragment(activity).getView().getParent()).getId());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void freezeStopsThePreviewOnceFocusedAndResumesIt() {
        MainFragmentActivity activity = AppStart.startPreviewing(true).get();
        Button freeze = (Button) activity.findViewById(R.id.btnScreenFreeze);
        Camera camera = AppStart.cameraManager(activity).getCamera();

        // The first click asks for autofocus, but the preview keeps running until the callback
        // reports success; only then does it stop and the label read unfreeze.
        freeze.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(shadowOf(camera).isPreviewing());
        assertEquals(activity.getString(R.string.menu_unfreeze), freeze.getText().toString());

        // While frozen, a click restarts the preview without waiting for autofocus.
        freeze.performClick();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(activity.getString(R.string.menu_screen_freeze), freeze.getText().toString());
    }

    @Test
    public void flashLightSwitchesTheTorch() {
        MainFragmentActivity activity = AppStart.startPreviewing(true).get();
        Camera camera = AppStart.cameraManager(activity).getCamera();
        // Each click flips flashLightOn and writes TORCH or OFF into the camera's parameters.
        activity.findViewById(R.id.btnFlashLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.btnFlashLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void flashLightIsDisabledWithoutTorch() {
        MainFragmentActivity activity = AppStart.startPreviewing(false).get();
        assertFalse(activity.findViewById(R.id.btnFlashLight).isEnabled());
    }

    @Test
    public void negativeEffectHoldsForTheCameraOpenedAfterResume() {
        ActivityController<MainFragmentActivity> controller = AppStart.startPreviewing(true);
        MainFragmentActivity activity = controller.get();

        activity.findViewById(R.id.btnColorEffect).performClick();
        Camera.Parameters parameters = AppStart.cameraManager(activity).getCamera().getParameters();
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, parameters.getColorEffect());

        controller.pause();
        // A newly opened driver starts with no effect.
        parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
        // The effect comes back only if the newly opened camera gets it again from
        // initialCameraColorEffect, because the reset above lands in the same parameters that the
        // reopened camera reads.
        controller.resume();
        // Waits until the reopened camera previews, since the camera opens off the main thread.
        AppStart.runUntil(() -> AppStart.previewing(activity));
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE,
                AppStart.cameraManager(activity).getCamera().getParameters().getColorEffect());
    }
}
