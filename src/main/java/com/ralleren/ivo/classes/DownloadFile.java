/*
 * Downloads the file at the first execute argument into the app's external files folder as
 * IVO.apk, then turns its notification into one whose tap opens the package installer.
 * onPreExecute sets DetectorActivity's updating flag, builds the notification and posts it with id
 * 10. doInBackground streams the bytes and publishes whole-percent progress. onPostExecute reposts
 * id 10 with the install intent. The builder, notificationManager and apkFile fields carry state
 * between these callbacks, so onPreExecute has to set them first; the catch blocks clear the
 * updating flag on failure.
 */
package com.ralleren.ivo.classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.ui.DetectorActivity;

import ralleren.ivo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile  extends AsyncTask<String, Integer, String> {

    /**
     * The builder and the API 26+ channel both use this id, so the notification is posted to the
     * channel created here.
     */
    private final String CHANNEL_ID="IVO";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private File apkFile;

    /**
     * Needs builder and notificationManager already set; onPreExecute assigns both before calling
     * it.
     */
    private void createNotificationChannel()
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                CharSequence name = "IVO Downloaded";
                String description = "App downloaded. please click to install!";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
            // This post runs on every API level, outside the version check, and id 10 is reused
            // later so the finished notification replaces this one.
            notificationManager.notify(10, builder.build());
        }
        catch (Exception e)
        {
            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
            String logLine = "[Exception in DownloadFile:createNotificationChannel] \n[" + e.getLocalizedMessage() + "]";
            MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", logLine + "\n");
        }
    }
    @Override
    protected void onPreExecute(){

        try {
            super.onPreExecute();
            DetectorActivity.detectorActivity.setIvoAppUpdating(true);

            // The manager is fetched once and kept for the later post in onPostExecute.
            if(notificationManager == null) {
                notificationManager = (NotificationManager) DetectorActivity.detectorActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            //Create Notification using NotificationCompat.Builder
            builder = new NotificationCompat.Builder(DetectorActivity.detectorActivity, CHANNEL_ID)
                    .setDefaults(Notification.DEFAULT_ALL)
                    // Set Icon
                    .setSmallIcon(R.drawable.ic_file_download_24)
                    // Dismiss Notification
                    .setAutoCancel(true)
                    .setContentTitle("IVO Download")
                    .setContentText("Downloading in progress")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Much longer text that cannot fit one line..."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // Called only after the builder exists, because it posts builder.build().
            createNotificationChannel();

        }
        catch (Exception e)
        {
            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
            String logLine = "[Exception in DownloadFile:onPreExecute] \n[" + e.getLocalizedMessage() + "]";
            MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", logLine + "\n");
        }
    }

    @Override
    protected String doInBackground(String... f_url) {

        try {
            int count;
            // Only the first argument is read; a malformed URL throws MalformedURLException, an
            // IOException, so it lands in the catch below.
            URL url=new URL(f_url[0]);

            DetectorActivity.detectorActivity.setIvoAppUpdating(true);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lengthOfFile = connection.getContentLength();


            // Integer division by 1000, so 2,500,000 bytes logs as 2500.
            String logLine = "Length of file: " + lengthOfFile/1000 + "Kbytes";
            Log.d("DownloadFilesTask",logLine);



            // A null type gives the root of the app-specific external files folder.
            File apkStorage = DetectorActivity.detectorActivity.getExternalFilesDir(null);

            apkFile = new File(apkStorage, "IVO.apk");

            // A copy left by an earlier run is removed before writing.
            if (apkFile.exists())
            {
                apkFile.delete();
            }

            // This opens a second request through url.openStream, separate from connection, whose
            // only use is the length; the try closes both streams and finally disconnects.
            try (InputStream inputStream = new BufferedInputStream(url.openStream());
                 FileOutputStream outputStream = new FileOutputStream(apkFile)) {

                byte data[] = new byte[1024];
                long total = 0;
                int lastProgress = -1;

                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Multiplying in long before dividing keeps whole percents and avoids int
                    // overflow for large files: 512,000 of 1,024,000 bytes gives 51,200,000 /
                    // 1,024,000 = 50.
                    int progress = (int) ((total * 100) / lengthOfFile);
                    // Progress is published only when the percent changes, not on every 1024-byte
                    // read.
                    if(lastProgress != progress) {
                        // publishing progress....
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
            } finally {
                connection.disconnect();
            }

        } catch (IOException io){
            // A part-downloaded file is no update: drop it, so that onPostExecute offers nothing.
            if (apkFile != null) {
                apkFile.delete();
            }

            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
            String logLine = "Failed To Download\n[" + io.getLocalizedMessage() + "]";
            MyApplication.getInstance().getUtils().writeLogFile("DownloadApp",logLine + "\n");
        }

        // The result is always null; onPostExecute judges success by whether apkFile still exists.
        return null;

    }

    @Override
    protected void onPostExecute(String result) {

        // Failed downloads delete apkFile in the catch, so this existence check is the success
        // test.
        if (apkFile != null && apkFile.exists())
        {
            // Preparing the intent to install

            try
            {
                MyApplication.getInstance().getUtils().setLatestAppDownloaded(true);

                // Size here is in units of 1024 bytes, unlike the 1000 used for the length log.
                String logLine = "onPostExecute:Apk Downloaded Successfully - Size: " + apkFile.length()/1024;
                MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", logLine );

                Uri apkUri;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    apkUri = FileProvider.getUriForFile(DetectorActivity.detectorActivity, "ralleren.ivo.access.provider",apkFile);

                else
                    apkUri = Uri.fromFile(apkFile);

                Intent intent = new Intent(Intent.ACTION_VIEW,apkUri);

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Setting the MIME type of the file
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                //To grant permission to read from and write to the URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                int flag;
                // FLAG_IMMUTABLE exists only from API 23, and newer Android versions require every
                // PendingIntent to state its mutability.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }
                else
                {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getContext(), 0, intent, flag);

                // The same builder and id 10 are reused, so the install notification replaces the
                // download one.
                builder.setSmallIcon(R.drawable.ic_download_done_24).setDefaults(Notification.DEFAULT_ALL).setTicker("Install Now").setContentTitle("IVO Downloaded").setContentText("App downloaded. please click to install!").setContentIntent(pendingIntent).setAutoCancel(true);
                notificationManager.notify(10, builder.build());


            }catch (Exception e)
            {
                String logLine = "[Exception in DownloadFile:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", logLine + "\n");

            }

            // On success the updating flag is cleared here, after the install notification has
            // been attempted.
            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
        }

    }
}
