package com.dalvomex.magnifier.microscope.telescope;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/************************************************************************************
 * MainFragmentActivity
 *
 * Description: The main screen. It holds MicroscopeFragment and handles the freeze,
 * flashlight and colour effect controls, which microscope.xml binds with android:onClick.
 *
 * XML file: main.xml
 *
 ***********************************************************************************/
public class MainFragmentActivity extends FragmentActivity {
    private boolean flashLightOn;
    private boolean negativeEffect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // A restored activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout, new MicroscopeFragment(), FancyParam.TAG_FRAGMENT)
                    .commit();
        }
    }

    /**
     * MicroscopeFragment releases the camera on pause, which turns the torch off and ends a
     * freeze, so both controls go back to their first state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        flashLightOn = false;
        ImageButton flashLight = findViewById(R.id.btnFlashLight);
        if (flashLight != null) {
            flashLight.setImageResource(R.drawable.flashlight_off);
        }
        Button freeze = findViewById(R.id.btnScreenFreeze);
        if (freeze != null) {
            freeze.setText(R.string.menu_screen_freeze);
        }
    }

    /**
     * The camera manager of the MicroscopeFragment on screen, or null while PermissionFragment
     * stands in its place.
     */
    private CameraManager getCameraManager() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FancyParam.TAG_FRAGMENT);
        if (fragment instanceof MicroscopeFragment) {
            return ((MicroscopeFragment) fragment).cameraManager;
        }
        return null;
    }

    private Camera getCamera() {
        CameraManager cameraManager = getCameraManager();
        return cameraManager == null ? null : cameraManager.getCamera();
    }

    /**
     * While previewing, the preview stops once autofocus answers; while frozen, it starts again.
     */
    public void onScreenFreezeClick(View view) {
        CameraManager cameraManager = getCameraManager();
        if (cameraManager == null || cameraManager.getCamera() == null) {
            return;
        }
        boolean freezing = cameraManager.getPreviewing();
        cameraManager.cameraFreeze();
        ((Button) view).setText(freezing ? R.string.menu_unfreeze : R.string.menu_screen_freeze);
    }

    public void onFlashLightClick(View view) {
        Camera camera = getCamera();
        if (camera == null) {
            return;
        }
        flashLightOn = !flashLightOn;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashLightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        ((ImageButton) view).setImageResource(flashLightOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
    }

    /**
     * Called when the opened camera has no torch mode.
     */
    public void disableFlashLight() {
        findViewById(R.id.btnFlashLight).setEnabled(false);
    }

    public void onColorEffectClick(View view) {
        negativeEffect = !negativeEffect;
        initialCameraColorEffect();
    }

    /**
     * Shows the chosen effect on its control and applies it to the open camera. MicroscopeFragment
     * calls this for each newly opened camera, so the effect holds after pause and resume.
     */
    public void initialCameraColorEffect() {
        ImageButton colorEffect = findViewById(R.id.btnColorEffect);
        colorEffect.setImageResource(negativeEffect ? R.drawable.white_black : R.drawable.black_white);
        Camera camera = getCamera();
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setColorEffect(negativeEffect ? Camera.Parameters.EFFECT_NEGATIVE : Camera.Parameters.EFFECT_NONE);
        camera.setParameters(parameters);
    }
}
