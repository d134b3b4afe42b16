/*
 * Wraps the legacy android.hardware.Camera for camera 0 and adds a freeze/resume toggle for the
 * live preview. Calls are expected in order. openCameraFacingBack opens the camera and attaches
 * the preview surface. openDriver then chooses the preview size, focus mode and focus and metering
 * areas and computes the display rotation. startPreview shows the preview and closeDriver releases
 * the camera. The previewing flag is shared by startPreview, stopPreview, cameraFreeze and the
 * autofocus callback, and tells each whether frames are currently live.
 */
package com.dalvomex.magnifier.microscope.telescope;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/************************************************************************************
 * Camera Manager
 *
 * Description: A class which deals with reading, parsing, and setting the camera parameters
 * which are used to configure the camera hardware.
 *
 ***********************************************************************************/
public final class CameraManager {
    /**
     * A supported preview size is accepted only when its pixel area lies between these bounds,
     * both inclusive: 307200 and 2073600 pixels.
     */
    private static final int MIN_SUPPORT_PREVIEW_SIZE = 600 * 512;
    private static final int MAX_SUPPORT_PREVIEW_SIZE = 1920 * 1080;
    private final Context context;
    private boolean previewing;
    private boolean flashlightSupport;
    /**
     * Degrees passed to setDisplayOrientation; computed in openDriver and applied by startPreview,
     * and 0 if openDriver has not run.
     */
    private int cameraDegrees;
    private Point cameraResolution;
    private Camera camera;
    private Point screenResolution;
    /**
     * Used by cameraFreeze: once a focus run finishes, whether or not it succeeded, the preview is
     * stopped so the last frame stays on screen. It acts on the field camera, not on the
     * callback's argument.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
        public void onAutoFocus(boolean success, Camera camera){
            try {
                CameraManager.this.camera.stopPreview();
                previewing = false;
            } catch (Exception ignored) {}
        }
    };

    public CameraManager(Context context) {
        this.context = context;
        setScreenResolution();
    }

    /**
     * Fills the same Point each time, so a caller holding the result of getScreenResolution sees
     * the refreshed size.
     */
    private void setScreenResolution() {
        if (screenResolution == null) {
            screenResolution = new Point();
        }
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getSize(screenResolution);
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean getPreviewing() {
        return previewing;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    public boolean getFlashlightSupport() {
        return flashlightSupport;
    }

    /**
     * Opens camera 0 only if none is held, so a repeated call reuses the open camera. A null from
     * Camera.open becomes an IOException.
     */
    public void openCameraFacingBack(SurfaceHolder holder) throws IOException {
        previewing = false;

        if (camera == null) {
            camera = Camera.open(0);
        }

        if (camera == null) {
            throw new IOException();
        }

        camera.setPreviewDisplay(holder);
    }

    /**
     * Requires a camera opened by openCameraFacingBack; otherwise it throws IOException before
     * touching any parameters.
     */
    @SuppressWarnings("deprecation")
    public void openDriver() throws IOException {
        if (camera == null) {
            throw new IOException();
        }
        Camera.Parameters parameters = camera.getParameters();
        cameraResolution = findBestPreviewSizeValue(parameters);

        /* Non-all phones support flashlight detection. */
        try {
            flashlightSupport = false;
            // Torch support means the list contains FLASH_MODE_TORCH. A null list leaves
            // flashlightSupport false.
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null) {
                for (int i = 0; i < modes.size(); i++) {
                    if (modes.get(i) != null) {
                        if (modes.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashlightSupport = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Continuous-picture focus is preferred and auto is the fallback; if neither is supported,
        // the camera keeps its current mode.
        String focusMode = findSettableValue(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_AUTO);
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }

        setFocusArea(parameters);

        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        camera.setParameters(parameters);
        // cameraResolution is updated to the size the camera reports after setParameters, which
        // may differ from the one requested.
        Camera.Size realPreviewSize = camera.getParameters().getPreviewSize();
        if (realPreviewSize != null && (cameraResolution.x != realPreviewSize.width || cameraResolution.y != realPreviewSize.height)) {
            cameraResolution.x = realPreviewSize.width;
            cameraResolution.y = realPreviewSize.height;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = 0;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation =270;
                break;
            default:
                break;
        }

        // Example: a back camera with orientation 90 on a display rotated 90 gives (90 - 90 + 360)
        // % 360 = 0, and 90 when unrotated. A front camera with orientation 270 at rotation 0
        // gives 270, then (360 - 270) % 360 = 90; the second step compensates for the mirrored
        // front image.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraDegrees = (info.orientation + rotation) % 360;
            cameraDegrees = (360 - cameraDegrees)%360;
        } else {
            cameraDegrees = (info.orientation - rotation + 360)%360;
        }
    }

    /**
     * After release, openCameraFacingBack must run again before openDriver, which throws while
     * camera is null.
     */
    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The orientation is applied just before each start, and the previewing check keeps a running
     * preview from being started twice.
     */
    public void startPreview() {
        Camera theCamera = camera;
        if (theCamera != null && !previewing) {
            theCamera.setDisplayOrientation(cameraDegrees);
            theCamera.startPreview();
            previewing = true;
        }
    }

    /**
     * previewing is cleared even when stopPreview throws.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewing = false;
        }
    }

    /**
     * Toggle. While the preview is live, it refocuses and lets myAutoFocusCallback stop the
     * preview, freezing a focused frame. While frozen, it restores the preferred focus mode and
     * restarts the preview.
     */
    public void cameraFreeze() {
        if (camera == null) {
            return;
        }

        if (previewing) {
            try{
                // Any focus run still in progress is cancelled first, so the callback passed to
                // the new autoFocus is the one that fires.
                camera.cancelAutoFocus();
                camera.autoFocus(myAutoFocusCallback);
            } catch (Exception ignored) {}
        } else {
            try {
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                String focusMode = findSettableValue(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                        Camera.Parameters.FOCUS_MODE_AUTO);
                if (focusMode != null) {
                    parameters.setFocusMode(focusMode);
                    camera.setParameters(parameters);
                }
                previewing = true;
                camera.startPreview();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Picks the supported preview size with the largest area inside the bounds. Example: default
     * 1920x1440 (2764800, over the maximum) with sizes 640x480 and 1280x720. 640x480 has area
     * 307200, exactly the minimum, so it is accepted and replaces the oversized default. 1280x720
     * (921600) is larger still and wins.
     */
    private Point findBestPreviewSizeValue(Camera.Parameters parameters) {
        if (screenResolution == null || screenResolution.x < 300 || screenResolution.y < 300) {
            setScreenResolution();
        }

        // The camera's current preview size is the starting candidate. It is kept when no
        // supported size falls within range, even if it lies outside the bounds.
        Camera.Size defaultSize = parameters.getPreviewSize();
        int previewWidth = defaultSize.width;
        int previewHeight = defaultSize.height;

        try {
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if ((size.height * size.width > MAX_SUPPORT_PREVIEW_SIZE) || (size.height * size.width < MIN_SUPPORT_PREVIEW_SIZE)) {
                    continue;
                }

                /* Take the largest size in range, and replace a current size that exceeds the maximum. */
                int sizeArea = size.height * size.width;
                int currentArea = previewWidth * previewHeight;
                if (sizeArea > currentArea) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                } else if (MAX_SUPPORT_PREVIEW_SIZE < currentArea) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }
        } catch (Exception ignored) {}

        return new Point(previewWidth, previewHeight);
    }

    /**
     * Returns the first desired value, in argument order, that the supported list contains; null
     * when the list is null or nothing matches.
     */
    private static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static List<Camera.Area> buildMiddleArea(int areaSize) {
        // Camera.Area coordinates run from -1000 to 1000 across the frame, so a half-size of 300
        // gives a centred square spanning 30% of each side; weight 1 is the lowest allowed.
        return Collections.singletonList(new Camera.Area(new Rect(-areaSize, -areaSize, areaSize, areaSize), 1));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static void setFocusArea(Camera.Parameters parameters) {
        // Both areas are set only on KitKat or later and only when the camera reports support for
        // them; metering uses the smaller central square of half-size 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> middleArea = buildMiddleArea(300);
            parameters.setFocusAreas(middleArea);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> middleArea = buildMiddleArea(100);
            parameters.setMeteringAreas(middleArea);
        }
    }
}
