/*
 * Entry screen that makes sure the camera permission is granted, counts launches in the
 * "RATINGDATA" preferences, then starts MainFragmentActivity and finishes itself. All of this runs
 * in onResume. restoreAppData and saveAppData bracket the counter update so stored values are
 * read, changed and written back in one pass.
 */
package com.dalvomex.magnifier.microscope.telescope;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/************************************************************************************
 * MainActivity
 *
 * Description: This is the main page.
 *
 * XML file: main.xml
 *
 ***********************************************************************************/
public class MainActivity extends Activity {
    private boolean cameraPermission;
    /**
     * Number of permission requests made by this instance. It is reset only in onCreate, so the
     * system prompt is asked for at most once per activity instance.
     */
    private int requestPermissionCount;
    private int visitCount;
    private int appCount;
    private boolean rateFlag;
    private boolean showFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        requestPermissionCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // An ACTIONCOMMAND extra equal to "CLOSE" ends this screen before any permission check.
        if (intent.getStringExtra("ACTIONCOMMAND") != null) {
            if (intent.getStringExtra("ACTIONCOMMAND").equals("CLOSE")) {
                finish();
                return;
            }
        }

        cameraPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // When onResume runs again after a request and the permission is still missing, a
                // non-cancelable dialog is shown whose only button finishes the activity.
                if (requestPermissionCount >= 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.msg_no_camera_permission));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            if (!isFinishing()) {
                                dialog.dismiss();
                                finish();
                            }
                        }
                    });

                    if (!isFinishing()) {
                        builder.show();
                    }
                    return;
                } else {
                    // With cameraPermission false, nothing is forwarded on this pass; the outcome
                    // of the request is picked up by the next onResume.
                    cameraPermission = false;
                    requestPermissionCount ++;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, FancyParam.REQUEST_CAMERA);
                }
            }
        }

        /* We have obtained the appropriate permissions. */
        if (cameraPermission) {
            restoreAppData();
            // Example: a stored count of 2 becomes 3 and sets showFlag. Later launches keep it
            // true because it is restored from preferences, and no other count sets it here.
            appCount ++;
            if(appCount == 3) {
                showFlag = true;
            }

            saveAppData();
            Intent intentNext = new Intent(this, MainFragmentActivity.class);
            startActivity(intentNext);
            finish();
        }
    }

    /**
     * commit writes synchronously, so the values are stored before the next activity starts.
     * visitCount and rateFlag are written back unchanged by this class.
     */
    public void saveAppData(){
        SharedPreferences sharedPreferences = getSharedPreferences("RATINGDATA", MODE_PRIVATE);
        sharedPreferences.edit().putInt("COUNT", visitCount)
                .putInt("APPCOUNT", appCount)
                .putBoolean("RATEFLAG", rateFlag)
                .putBoolean("SHOWFLAG", showFlag)
                .commit();
    }

    public void restoreAppData(){
        SharedPreferences prefs = getSharedPreferences("RATINGDATA", MODE_PRIVATE);
        visitCount = prefs.getInt("COUNT", 0);
        appCount = prefs.getInt("APPCOUNT", 0);
        rateFlag = prefs.getBoolean("RATEFLAG", false);
        showFlag = prefs.getBoolean("SHOWFLAG", false);
    }
}
