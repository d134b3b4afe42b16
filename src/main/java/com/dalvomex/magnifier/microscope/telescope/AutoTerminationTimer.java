package com.dalvomex.magnifier.microscope.telescope;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/************************************************************************************
 * Auto Termination Timer
 *
 * Description: Finishes the activity once it has stayed resumed for
 * AUTO_TERMINATION_MINUTES, so the camera does not run on unattended. The countdown
 * runs on the main looper.
 *
 ***********************************************************************************/
public class AutoTerminationTimer {
    public static final int AUTO_TERMINATION_MINUTES = 10;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shutdown;
    private final Runnable terminate = new Runnable() {
        public void run() {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    };

    public AutoTerminationTimer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the countdown again from the start, unless the timer was shut down.
     */
    public void onResume() {
        handler.removeCallbacks(terminate);
        if (!shutdown) {
            handler.postDelayed(terminate, AUTO_TERMINATION_MINUTES * 60 * 1000L);
        }
    }

    public void onPause() {
        handler.removeCallbacks(terminate);
    }

    public void shutdown() {
        shutdown = true;
        handler.removeCallbacks(terminate);
    }
}
