/*
 * Handles any uncaught exception it is installed for: it appends a timestamped message and stack
 * trace to the "UncaughtExceptions" log, schedules DetectorActivity to reopen one second later
 * with a "crash" extra, finishes the held activity and ends the process with status 2. If any of
 * that throws, it writes a shorter entry without the timestamp and still exits.
 */
package com.ralleren.ivo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralleren.ivo.ui.DetectorActivity;

import java.util.Arrays;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            // An exception with no message is logged by its toString, which names its class,
            // rather than as "null".
            String logData = MyApplication.getInstance().getUtils().getHHMMSSms() + "\n" + (exception.getMessage()==null ? exception.toString() : exception.getMessage())+ "\n" + Arrays.toString(exception.getStackTrace()) + "\n\n\n";
            MyApplication.getInstance().getUtils().writeLogFile("UncaughtExceptions", logData);

            // Relaunch the detector screen shortly after the crash
            Intent intent = new Intent(activity, DetectorActivity.class);
            intent.putExtra("crash", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC counts wall-clock time and does not wake a sleeping device, so the relaunch may
            // come later than one second.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            exception.printStackTrace();
            activity.finish();
            System.exit(2);

        }catch (Exception e){
            Log.d("IvoRalleRen", "[Exception in MyExceptionHandler:uncaughtException] \n[" + e.getLocalizedMessage() + "]");
            // This fallback entry uses getMessage directly, so it can read "null".
            MyApplication.getInstance().getUtils().writeLogFile("UncaughtExceptions", "\n" + exception.getMessage() + "\n" + Arrays.toString(exception.getStackTrace()) + "\n\n\n");
            System.exit(2);
        }
    }
}
