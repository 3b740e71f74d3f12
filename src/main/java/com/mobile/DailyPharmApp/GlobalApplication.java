/*
 * Application subclass holding one Activity reference that other code sets and reads; it keeps
 * whatever was last set, including null.
 */
package com.mobile.DailyPharmApp;

import android.app.Activity;
import android.app.Application;

public class GlobalApplication extends Application {
    private Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
