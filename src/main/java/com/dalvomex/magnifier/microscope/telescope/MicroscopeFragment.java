/*
 * Shows a live back-camera preview with a zoom slider and an occasional prompt asking the user to
 * rate the app. On API 23 and later, onResume first hands control to PermissionFragment when
 * camera permission is missing. Otherwise it waits for the preview surface, and initCamera opens
 * the camera on a worker thread and posts a success or failure Message to uiHandler. On the looper
 * thread, uiHandler calls initOpenedCamera, which opens the driver, sets up zoom and starts the
 * preview on another thread. hasSurface and cameraInitialFlag coordinate these steps, onPause
 * closes the driver, and zoomCurrValue carries the last accepted zoom over to the next open.
 */
package com.dalvomex.magnifier.microscope.telescope;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

public class MicroscopeFragment extends Fragment implements SurfaceHolder.Callback  {

    /**
     * Message codes for uiHandler: the success message carries the SurfaceHolder the camera was
     * opened with in obj, and the failure message carries null.
     */
    private static final int SUCCESS_OPEN_CAMERA_MSG = FancyParam.MESSAGE_DECODER_CAMERA_OPEN_SUCCESS;
    private static final int FAIL_OPEN_CAMERA_MSG = FancyParam.MESSAGE_DECODER_CAMERA_OPEN_FAIL;

    private FragmentActivity activity;
    private View fragView;
    protected CameraManager cameraManager;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. onResume reads it to choose between
     * opening the camera at once and registering for the surfaceCreated callback.
     */
    protected boolean hasSurface = false;
    protected boolean cameraInitialFlag;
    private SeekBar zoomBar = null;
    /**
     * Last zoom step the camera accepted, kept as seek bar progress. Only onCreate resets it to 0,
     * so it survives pauses and initOpenedCamera reapplies it.
     */
    private int zoomCurrValue;
    /**
     * zoomMinValue stays 0 in this code, so progress maps straight to a zoom level, for example
     * progress 5 gives setZoom(5). zoomMaxValue comes from getMaxZoom and is the upper bound that
     * onProgressChanged checks.
     */
    private int zoomMinValue;
    private int zoomMaxValue;
    private AutoTerminationTimer autoTerminationTimer;
    private int visitCount;
    private int appCount;
    /**
     * Rating prompt state loaded from shared preferences: rateFlag turns true once the user picks
     * the rate button, and a true showFlag makes the next onResume show the prompt and then clear
     * it.
     */
    private boolean rateFlag;
    private boolean showFlag;

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that builds the
     * fragment, so the worker thread in initCamera can hand its result back to the thread that
     * touches views.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message message){
            switch(message.what){
                case SUCCESS_OPEN_CAMERA_MSG:
                    // The spinner is hidden before the resumed check, so it is gone whether the
                    // result is used or dropped.
                    LinearLayout progressLayout = fragView.findViewById(R.id.progressLayout);
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    // A result that arrives after onPause releases the camera, and the next
                    // resume opens it again.
                    if (!isResumed()) {
                        cameraManager.closeDriver();
                        cameraInitialFlag = false;
                        break;
                    }
                    // The success message from initCamera carries its holder. The preview view's
                    // holder is only a fallback for a message whose obj is null.
                    SurfaceHolder holder  = (SurfaceHolder)message.obj;
                    if(holder == null) {
                        SurfaceView preview_view = fragView.findViewById(R.id.preview_view);
                        holder =  preview_view.getHolder();
                    }
                    initOpenedCamera(holder);
                    break;
                case FAIL_OPEN_CAMERA_MSG:
                    LinearLayout progressLayout1 = fragView.findViewById(R.id.progressLayout);
                    if (progressLayout1 != null) {
                        progressLayout1.setVisibility(View.GONE);
                    }

                    // Clearing the flag lets a later initCamera try again.
                    cameraInitialFlag = false;
                    if(activity == null) return;
                    String msg = activity.getResources().getString(R.string.msg_nocamera);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(msg);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setPositiveButton(activity.getResources().getString(R.string.btn_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if(activity == null) return;
                                    if(activity.isFinishing()) return;
                                    activity.finish();
                                }
                            });
                    // A dialog is not shown on an activity that is already closing. The Close
                    // button finishes the activity.
                    if(!activity.isFinishing()) builder.show();
                    break;
                default:
                    break;
            }//end switch
        }//end function
    };//end class

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host from the attach context and falls back to getActivity. Later lifecycle
        // methods dereference activity without a null check.
        if (context instanceof FragmentActivity){
            activity = (FragmentActivity) context;
        }
        if(activity == null) {
            if (getActivity() instanceof FragmentActivity) {
                activity = getActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while the preview runs. The flag is set on the host window and
        // stays there.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cameraInitialFlag = false;
        hasSurface = false;

        zoomCurrValue = 0;
        zoomMinValue = 0;
        // The timer follows the fragment lifecycle: onResume and onPause forward to it, and
        // onDestroy shuts it down.
        autoTerminationTimer = new AutoTerminationTimer(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        fragView = inflater.inflate(R.layout.microscope, container, false);
        return fragView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //check permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // This check runs before the timer or camera is touched, so the early return after the
            // replace leaves nothing started.
            int cameraPermissionCheck = activity.checkSelfPermission(Manifest.permission.CAMERA);
            if(cameraPermissionCheck !=  PackageManager.PERMISSION_GRANTED){
                //go to PermissionFragment
                PermissionFragment nextFrag = new PermissionFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frameLayout, nextFrag, FancyParam.TAG_FRAGMENT);
                ft.commit();
                return;

            }
        }

        autoTerminationTimer.onResume();

        // One CameraManager per fragment instance, reused across resumes. onPause only closes its
        // driver and does not drop the object.
        if(cameraManager == null) {
            cameraManager = new CameraManager(activity);
        }

        SurfaceView preview_view = fragView.findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = preview_view.getHolder();
        // If the surface outlived the pause, the camera can open at once. Otherwise surfaceCreated
        // does it once the surface exists.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }

        if(zoomBar == null){
            zoomBar = fragView.findViewById(R.id.zoomBar);
        }

        //initial
        if(zoomBar != null) {
            zoomBar.setOnSeekBarChangeListener(zoomBarOnSeekBarChangeListener);
            // Disabled until initOpenedCamera confirms the camera supports zoom.
            zoomBar.setEnabled(false);
        }

        //rating app
        restoreAppData();
        // The prompt appears only when the user has not yet rated and showFlag is set. showFlag is
        // cleared and saved right after show(), so each time the flag is stored as true produces a
        // single prompt.
        if(!rateFlag) {
            if (showFlag) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getString(R.string.rating_desc));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(false);
                builder.setNegativeButton(getString(R.string.btn_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        rateFlag = true;
                        saveAppData();
                        // The store app URI is tried first. If no activity handles it, the
                        // ActivityNotFoundException path opens the same listing as a web URL.
                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            activity.startActivity(goToMarket);
                        } catch(ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }

                    }
                });
                builder.show();
                showFlag = false;
                saveAppData();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the driver releases the camera while paused. If the opening thread is still
        // running, its late success message is caught by the isResumed check in uiHandler.
        autoTerminationTimer.onPause();
        if(cameraManager != null) {
            cameraManager.closeDriver();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer before the fragment is torn down.
        autoTerminationTimer.shutdown();
        super.onDestroy();
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a second callback from starting another open while hasSurface is already
        // true.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume will wait for a new surfaceCreated instead of using a holder whose
        // surface is gone.
        hasSurface = false;

    }

    /**
     * Opens the back camera off the UI thread and reports the result to uiHandler.
     * cameraInitialFlag lets only one open run at a time. It is cleared when openDriver succeeds
     * in initOpenedCamera, on the failure message, or when the success message arrives after
     * onPause.
     */
    protected void initCamera(SurfaceHolder surfaceHolder) {
        if (cameraInitialFlag) return;

        cameraInitialFlag = true;
        //show progress bar
        LinearLayout progressLayout = fragView.findViewById(R.id.progressLayout);
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }

        // Opening runs off the calling thread. Message.obtain binds the message to uiHandler, and
        // sendToTarget queues it there, so all view work stays on the handler's thread.
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                try {
                    cameraManager.openCameraFacingBack(surfaceHolder);
                    Message message = Message.obtain(uiHandler, SUCCESS_OPEN_CAMERA_MSG, surfaceHolder);
                    message.sendToTarget();
                } catch (Exception e) {
                    Message message = Message.obtain(uiHandler, FAIL_OPEN_CAMERA_MSG, null);
                    message.sendToTarget();
                }
            }
        });
        t1.start();
    }


    protected void initOpenedCamera(SurfaceHolder surfaceHolder) {
        try {
            // This runs only after openCameraFacingBack succeeded on the worker thread.
            // IOException and RuntimeException from here on lead to the error dialogs below.
            cameraManager.openDriver(); //throw IOException, RuntimeException
            cameraInitialFlag = false;

            // The color effect setup and the flashlight check apply only when the host is a
            // MainFragmentActivity.
            if(activity instanceof MainFragmentActivity) {
                MainFragmentActivity mainActivity = (MainFragmentActivity)activity;
                mainActivity.initialCameraColorEffect();
                if(!cameraManager.getFlashlightSupport()) {
                    mainActivity.disableFlashLight();
                }
            }

            if(zoomBar == null){
                zoomBar = fragView.findViewById(R.id.zoomBar);
            }
            // Zoom has its own try block, so a zoom failure still lets startPreview run.
            try {
                Camera camera = cameraManager.getCamera();
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    if (parameters.isZoomSupported()) {
                        zoomMaxValue = parameters.getMaxZoom();
                        if (zoomBar != null) {
                            zoomBar.setEnabled(true);
                            // The maximum is set before the progress, because SeekBar clamps
                            // progress to its current max.
                            zoomBar.setMax(zoomMaxValue);
                            // Example: with zoomCurrValue 5 and a fresh bar at 0, setProgress(5)
                            // fires onProgressChanged, which applies zoom 5. If the bar already
                            // shows 5, setProgress would not notify, so the zoom is written
                            // directly. If both are 0, nothing changes.
                            if (zoomCurrValue != zoomBar.getProgress()) {
                                zoomBar.setProgress(zoomCurrValue);
                            } else if (zoomCurrValue != 0) {
                                parameters.setZoom(zoomCurrValue);
                                camera.setParameters(parameters);
                            }
                        }
                    }
                }
            } catch (Exception e){
                // zoom setup is optional
            }

            // The preview starts after zoom is applied, on its own thread.
            startPreview();

        } catch (IOException ioe) {
            // The message depends on state: if getCamera is null the user sees the no-camera text,
            // otherwise the general initialization error.
            ioe.printStackTrace();
            if(activity == null) return;
            String msg = activity.getResources().getString(R.string.msg_qr_initial_error);
            if(cameraManager.getCamera() == null) {
                msg = activity.getResources().getString(R.string.msg_nocamera);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getResources().getString(R.string.btn_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(activity == null) return;
                            if(activity.isFinishing()) return;
                            activity.finish();
                        }
                    });
            if(!activity.isFinishing())  builder.show();

        } catch (RuntimeException re) {
            // Same dialog logic as the IOException branch, for runtime failures from openDriver or
            // the calls after it.
            re.printStackTrace();
            if(activity == null) return;
            String msg = activity.getResources().getString(R.string.msg_qr_initial_error);
            if(cameraManager.getCamera() == null) {
                msg = activity.getResources().getString(R.string.msg_nocamera);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getResources().getString(R.string.btn_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(activity == null) return;
                            if(activity.isFinishing()) return;
                            activity.finish();
                        }
                    });
            if(!activity.isFinishing()) builder.show();

        }


    }

    /**
     * Exceptions are swallowed here, so a failed start leaves the screen without a preview and
     * shows no dialog.
     */
    void startPreview(){
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                try {
                    cameraManager.startPreview();
                } catch (Exception e) {
                    // ignored
                }

            }
        });
        t1.start();


    }

    private SeekBar.OnSeekBarChangeListener zoomBarOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The seek bar can report changes before the camera is open or after onPause closed
            // it. Those changes are dropped.
            if (cameraManager == null || cameraManager.getCamera() == null) return;
            Camera camera = cameraManager.getCamera();
            // Out-of-range steps are ignored. For example, with a max zoom of 30, progress 31
            // never reaches setZoom.
            if(progress >= 0 && (zoomMinValue + progress) <= zoomMaxValue) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setZoom(zoomMinValue + progress);
                    camera.setParameters(parameters);
                    // Stored only after the camera accepted it, so initOpenedCamera restores the
                    // last working zoom after a pause.
                    zoomCurrValue = progress;
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    };

    /**
     * Writes all four rating values under the RATINGDATA file, using the same keys restoreAppData
     * reads.
     */
    public void saveAppData() {
        if(activity == null) return;
        // commit() writes synchronously. visitCount and appCount are only read back and rewritten
        // here.
        activity.getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE).edit().putInt("COUNT", visitCount)
                .putInt("APPCOUNT", appCount)
                .putBoolean("RATEFLAG", rateFlag)
                .putBoolean("SHOWFLAG", showFlag).commit();
    }

    /**
     * On first run every default is 0 or false, so no prompt appears until SHOWFLAG is stored as
     * true.
     */
    public void restoreAppData() {
        if(activity == null) return;
        SharedPreferences pref = activity.getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
        visitCount = pref.getInt("COUNT", 0);
        appCount = pref.getInt("APPCOUNT", 0);
        rateFlag = pref.getBoolean("RATEFLAG", false);
        showFlag = pref.getBoolean("SHOWFLAG", false);
    }


}
