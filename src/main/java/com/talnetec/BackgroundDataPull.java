/*
 * Runs as a started Android service that pulls several data sets into the local database in the
 * background while holding a foreground notification. Each start command reads a job type from the
 * intent extras and queues one runnable on a single-thread executor. That runnable runs a fixed
 * sequence of pulls, and each pull changes the notification text and then blocks until its task
 * returns. When the sequence ends, the job is scheduled again and only that start is stopped. A
 * pull that fails is logged, and the next pull still runs.
 */
package com.talnetec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundDataPull extends Service {
    public static final String CHANNEL_ID = "TALNETEC";
    private static final int DOC_UPDATE_NOTIFICATION_ID = 1191;
    private static final int REC_UPDATE_NOTIFICATION_ID = 1190;
    private static final String PICK_CHANNEL_ID = "BC_IP_PICKING";
    /**
     * Starts at 0 and is set to 1 in onCreate. Every notification posted here uses this id, so
     * each progress update replaces the one shown at startup instead of adding another.
     */
    private int notificationId = 0;
    /**
     * With one worker thread, queued start commands run strictly one after another, so two jobs
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service and can never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // This must be set before the notification is shown, because startForeground rejects an id
        // of 0.
        notificationId = 1;
        showRunningNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new runnables but lets the running one and any queued ones finish.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras must carry "jobType". Only "REC_UPDATE" and "DOC_UPDATE" trigger pulls; any
        // other value runs no pulls but is still rescheduled and stopped.
        Bundle extras = intent.getExtras();
        String jobType = extras.getString("jobType");

        // One helper is created per start command and shared by every pull in that job.
        DatabaseHelperClass dbHelperClass = new DatabaseHelperClass(this);

        // The pulls wait on each task, so they run off the main thread, one start after another
        Runnable runnable = () -> {
            // Each call blocks until its task finishes, so items, variants, barcodes, serials and
            // then cycle count items run strictly in that order.
            if (jobType.equals("REC_UPDATE")) {
                getItems(dbHelperClass);
                getItemVariants(dbHelperClass);
                getBarcodes(dbHelperClass);
                getSerials(dbHelperClass);

                getCycleCountItems(dbHelperClass);
            }

            if (jobType.equals("DOC_UPDATE")) {
                getWorksheets(dbHelperClass);
                getDocumentList(dbHelperClass);
                getDocuments(dbHelperClass);
            }

            // Reschedule the next run of the same job type
            Misc.scheduleJob(this, jobType);

            // stopSelf(startId) stops the service only if no later start has arrived. For example,
            // if start 1 finishes while start 2 is queued, the service keeps running until start 2
            // calls stopSelf(2).
            stopSelf(startId);
        };
        executor.execute(runnable);
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * All eight pull methods follow this pattern. The notification is updated, a task is built
     * with the shared helper, and get() waits for its Boolean result. A false result logs the
     * task's error string, and any exception is logged, so the method never throws.
     */
    private void getItems (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Items");
        GetItems getItems = new GetItems(dbHelperClass);
        Boolean success=false;
        try {
            // If the task returns null, unboxing it in the check below throws a
            // NullPointerException, which the catch block logs.
            success = getItems.execute().get();
            if (!success) {
                String errorText = getItems.getErrorString();
                Log.e("getItems", errorText);
            }
        } catch (Exception e) {
            Log.e("getItems", e.toString());
        }
    }
    /**
     * Runs after getItems in a REC_UPDATE job and follows the same blocking pattern.
     */
    private void getItemVariants (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Item Variants");
        GetItemVariants getItemVariants = new GetItemVariants(dbHelperClass);
        Boolean success=false;
        try {
            success = getItemVariants.execute().get();
            if (!success) {
                String errorText = getItemVariants.getErrorString();
                Log.e("getItemVariants", errorText);
            }
        } catch (Exception e) {
            Log.e("getItemVariants", e.toString());
        }
    }
    private void getBarcodes (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Barcodes");
        GetBarcodes getBarcodes = new GetBarcodes(dbHelperClass);
        Boolean success=false;
        try {
            success = getBarcodes.execute().get();
            if (!success) {
                String errorText = getBarcodes.getErrorString();
                Log.e("getBarcodes", errorText);
            }
        } catch (Exception e) {
            Log.e("getBarcodes", e.toString());
        }
    }
    private void getSerials (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Serial Numbers");
        GetSerials getSerials = new GetSerials(dbHelperClass);
        Boolean success=false;
        try {
            success = getSerials.execute().get();
            if (!success) {
                String errorText = getSerials.getErrorString();
                Log.e("getSerials", errorText);
            }
        } catch (Exception e) {
            Log.e("getSerials", e.toString());
        }
    }

    /**
     * Runs first in a DOC_UPDATE job, before the document list and the documents.
     */
    private void getWorksheets (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Worksheets");
        GetWorksheets getWorksheets = new GetWorksheets(dbHelperClass);
        Boolean success=false;
        try {
            success = getWorksheets.execute().get();
            if (!success) {
                String errorText = getWorksheets.getErrorString();
                Log.e("getWorksheets", errorText);
            }
        } catch (Exception e) {
            Log.e("getWorksheets", e.toString());
        }
    }

    /**
     * Runs last in a REC_UPDATE job, after serials.
     */
    private void getCycleCountItems (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Cycle Count Items");
        GetCycleCountItems getCycleCountItems = new GetCycleCountItems(dbHelperClass);
        Boolean success=false;
        try {
            success = getCycleCountItems.execute().get();
            if (!success) {
                String errorText = getCycleCountItems.getErrorString();
                Log.e("getCycleCountItems", errorText);
            }
        } catch (Exception e) {
            Log.e("getCycleCountItems", e.toString());
        }
    }

    /**
     * Runs between worksheets and documents in a DOC_UPDATE job.
     */
    private void getDocumentList (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Document List");
        GetDocumentList getDocumentList = new GetDocumentList(dbHelperClass);
        Boolean success=false;
        try {
            success = getDocumentList.execute().get();
            if (!success) {
                String errorText = getDocumentList.getErrorString();
                Log.e("getDocumentList", errorText);
            }
        } catch (Exception e) {
            Log.e("getDocumentList", e.toString());
        }
    }

    private void getDocuments (DatabaseHelperClass dbHelperClass){
        updateNotification("Syncing", "Syncing Documents");
        GetDocuments getDocuments = new GetDocuments(dbHelperClass);
        Boolean success=false;
        try {
            success = getDocuments.execute().get();
            if (!success) {
                String errorText = getDocuments.getErrorString();
                Log.e("getDocuments", errorText);
            }
        } catch (Exception e) {
            Log.e("getDocuments", e.toString());
        }
    }

    /**
     * Calling startForeground again with the same id swaps the shown notification's title and text
     * while the service stays in the foreground.
     */
    private void updateNotification(String title, String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .build();
        startForeground(notificationId, notification);
    }

    private void showRunningNotification() {
        // On Android O and later the channel must exist before a notification is posted to it.
        // Creating it again on later starts leaves the existing channel in place.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // The pending intent with request code 0 opens MainActivity when the startup notification
        // is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Syncing")
                .setContentText("Syncing to Business Central")
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(notificationId, notification);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Syncing",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
