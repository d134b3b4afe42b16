/*
 * Guards entry to the camera screen: each onResume checks the CAMERA permission on API 23 and
 * later and replaces itself in frameLayout with MicroscopeFragment when the permission is held or
 * the platform is older. A fragment instance makes at most one system permission request. If the
 * permission is still missing on a later resume, a dialog offers only a Close button that finishes
 * the activity.
 */
package com.dalvomex.magnifier.microscope.telescope;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * In the app, the user get in here when either have no permission or no more permission.
 */
public class PermissionFragment extends Fragment {

    /**
     * Request code passed to requestPermissions.
     */
    private static final int REQUEST_CAMERA_PERMISSION = FancyParam.REQUEST_CAMERA;

    protected FragmentActivity activity;
    private boolean cameraPermission;
    /**
     * Counts requests made by this instance. onCreate resets it, and it persists across resumes.
     */
    private int requestPermissionCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        //hide the Action Bar
        getActivity().getActionBar().hide();

        //initialize
        requestPermissionCount = 0;

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.main, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //initialize
        cameraPermission = true;

        //check permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // cameraPermission is reset to true on each resume, so it becomes false only when a
            // request is sent during this resume.
            int cameraPermissionCheck = activity.checkSelfPermission(Manifest.permission.CAMERA);
            if(cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                //In here, the user have no permission or no more permission.
                if(requestPermissionCount >= 1) {
                    // Example: the first resume finds the permission denied, the count goes from 0
                    // to 1 and the system request runs. The system dialog pauses this fragment,
                    // and the next onResume checks again: granted leads to addMicroscopeFragment,
                    // still denied reaches this Close dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.msg_no_camera_permission));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.btn_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                    builder.show();
                    return;
                }
                // Holding back the replace while the request is pending keeps MicroscopeFragment
                // from starting without the permission.
                cameraPermission = false;
                requestPermissionCount++;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }

        if(cameraPermission) {
            addMicroscopeFragment();
        }

    }

    /**
     * Puts a new MicroscopeFragment in frameLayout under TAG_FRAGMENT in place of this one.
     */
    public void addMicroscopeFragment() {
        //go to MicroscopeFragment
        MicroscopeFragment nextFrag = new MicroscopeFragment();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frameLayout, nextFrag, FancyParam.TAG_FRAGMENT);
        // The transaction still runs if the activity's state was already saved, at the cost of
        // that change being lost on restore.
        ft.commitAllowingStateLoss();


    }




}
