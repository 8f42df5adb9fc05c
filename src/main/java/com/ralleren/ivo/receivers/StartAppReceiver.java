/*
 * Opens DetectorActivity for any broadcast this receiver gets, in a new task, because a receiver's
 * Context is not an Activity.
 */
package com.ralleren.ivo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralleren.ivo.ui.DetectorActivity;

public class StartAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, DetectorActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
