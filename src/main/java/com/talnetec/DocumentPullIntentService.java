/*
 * Runs a background document sync as queued JobIntentService work. Each run shows a foreground
 * "Syncing" notification, then pulls worksheets, the document list, documents and serials in that
 * order through a fresh DatabaseHelperClass, and finally schedules the next run. Each pull waits
 * for its task's boolean result. Failures are logged, and a failed worksheet pull also raises a
 * "Syncing Failed" notification. After a successful document pull, stored headers are filtered by
 * transaction type to show or clear picking and receiving notifications, which keep their last
 * count in the notification's extras.
 */
package com.talnetec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.List;

public class DocumentPullIntentService extends JobIntentService {

    private static final String CHANNEL_ID = "BCIP_SYNCING_CHANNEL";
    private static final String PICKING_CHANNEL_ID = "BCIP_PICKING_CHANNEL";

    /**
     * JobIntentService expects every enqueue for one service class to use the same jobId, so
     * callers should pass one fixed value.
     */
    public static void enqueueWork(Context context, Intent intent, int jobId)
    {
        enqueueWork(context,DocumentPullIntentService.class,jobId,intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Goes foreground before any pull starts, so the sync stays visible while the blocking
        // calls below run.
        showRunningNotification();

        DatabaseHelperClass helperClass = new DatabaseHelperClass(getApplicationContext());
        try {
            // Each helper catches its own exceptions, so one failing step does not stop the later
            // ones; the outer catch covers anything that escapes them.
            getWorksheets(helperClass);
            getDocumentList(helperClass);
            getDocuments(helperClass);
            getSerials(helperClass);
        }
        catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.showSyncFailedNotification();
            }
        }

        // Reached after success and after failure alike, so the next sync is scheduled either way.
        Misc.scheduleJob(this,"DOC_UPDATE");
    }

    /**
     * Uses the fixed id from Misc, so a new failure replaces the previous failure notification
     * rather than adding another.
     */
    private void showSyncFailedNotification() {
        this.createSyncFailNotificationChannel();
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new
                NotificationCompat.Builder(this,Misc.SYNC_FAIL_CHANNEL_ID)
                .setContentTitle("Syncing Failed")
                .setContentText("Failed to sync to Business Central")
                .setSmallIcon(R.drawable.ip_warning)
                .build();
        notificationManager.notify(Misc.SYNC_FAIL_NOTIFICATION_ID,notification);
    }
    private void createSyncFailNotificationChannel () {
        // Channels exist only from API 26 (O); below that no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    Misc.SYNC_FAIL_CHANNEL_ID,
                    "Sync Failed",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void showRunningNotification() {
        this.createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent,0);

        Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle("Syncing")
                .setContentText("Syncing Documents to Business Central")
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .setContentIntent(pendingIntent)
                .build();
        // Id 2 differs from the picking and receiving ids 1001 and 1002, so the sync notification
        // never replaces them.
        startForeground(2,notification);
    }

    private void createNotificationChannel () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Syncing",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void createPickingNotificationChannel () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    PICKING_CHANNEL_ID,
                    "Picking",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Reports how many picking headers exist, comparing against the "headersCount" stored in the
     * live notification 1001. An empty list cancels that notification, and a count at or below the
     * last shown one leaves it as is. Example: last shown 3, now 5 posts a new notification with
     * 5; now 2 keeps the one showing 3.
     */
    private void showPickingNotification(List<POSTransInventoryHeaderTable> headers) {
        this.createPickingNotificationChannel();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // getActiveNotifications is available from API 23, which is why getDocuments guards these
        // calls with M.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification notif : activeNotifications) {
            // Bundle.getInt returns 0 when the key is absent, so a notification without this extra
            // counts as 0.
            int lastCount = notif.getNotification().extras.getInt("headersCount");

            if (notif.getId() == 1001) {
                if (headers.size() == 0) {
                    notificationManager.cancel(1001);
                    return;
                }
                if (headers.size() <= lastCount) {
                    return;
                }
            }
        }

        Log.i("pickingNotification",String.valueOf(headers.size()));

        // Also reached when notification 1001 is not showing; with no headers, nothing is posted.
        if (headers.size() == 0) {
            return;
        }

        Bundle extras = new Bundle();
        // Stored on the notification itself, so the next run can compare against it without other
        // state.
        extras.putInt("headersCount",headers.size());

        Notification notification = new
                NotificationCompat.Builder(this,PICKING_CHANNEL_ID)
                .setContentTitle("Vöruafhendingar")
                .setContentText("Þú átt " + headers.size() + " nýjar vöruafhendingar ")
                .setExtras(extras)
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .build();
        notificationManager.notify(1001,notification);
    }

    /**
     * Follows the same flow as showPickingNotification with id 1002, but skips only when the count
     * is equal, so any change, down as well as up, reposts. Example: last 4, now 2 posts a new
     * notification showing 2.
     */
    private void showReceivingNotification(List<POSTransInventoryHeaderTable> headers) {
        this.createPickingNotificationChannel();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification notif : activeNotifications) {
            if (notif.getId() == 1002) {
                if (headers.size() == 0) {
                    notificationManager.cancel(1002);
                    return;
                }
                int lastCount = notif.getNotification().extras.getInt("headersCount");
                if (headers.size() == lastCount) {
                    return;
                }
            }
        }

        if (headers.size() == 0) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putInt("headersCount",headers.size());

        Notification notification = new
                NotificationCompat.Builder(this,PICKING_CHANNEL_ID)
                .setContentTitle("Móttaka")
                .setContentText("Þú átt " + headers.size() + " nýjar móttökur")
                .setExtras(extras)
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .build();
        notificationManager.notify(1002,notification);
    }

    /**
     * The worksheet pull is the only step whose failure, either a false result or an exception,
     * also shows the sync-failed notification.
     */
    private void getWorksheets(DatabaseHelperClass helperClass) {
        GetWorksheets method = new GetWorksheets(helperClass);
        try {
            boolean hasRun = method.execute().get();
            if (!hasRun) {
                Log.e("getWorksheets",method.getErrorString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.showSyncFailedNotification();
                }
            }
        }
        catch (Exception e) {
            Log.e("getWorksheets",e.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.showSyncFailedNotification();
            }
        }
    }

    private void getDocumentList(DatabaseHelperClass helperClass) {
        GetDocumentList method = new GetDocumentList(helperClass);
        try {
            // get() waits for the task's result, so the next pull starts only after this one ends.
            boolean hasRun = method.execute().get();
            if (!hasRun) {
                Log.e("getDocumentList",method.getErrorString());
            }
        }
        catch (Exception e) {
            Log.e("getDocumentList",e.toString());
        }
    }

    private void getSerials(DatabaseHelperClass helperClass) {
        GetSerials method = new GetSerials(helperClass);
        try {
            boolean hasRun = method.execute().get();
            if (!hasRun) {
                Log.e("getSerials",method.getErrorString());
            }
        }
        catch (Exception e) {
            Log.e("getSerials",e.toString());
        }
    }

    /**
     * The picking and receiving notifications are refreshed only after a successful pull; a false
     * result or an exception leaves them unchanged.
     */
    private void getDocuments(DatabaseHelperClass helperClass) {
        GetDocuments method = new GetDocuments(helperClass);
        try {
            boolean hasRun = method.execute().get();
            if (!hasRun) {
                Log.e("getDocuments",method.getErrorString());
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    POSTransInventoryHeaderTable.fieldsEnum field1 =
                            POSTransInventoryHeaderTable.fieldsEnum.transactionType;
                    // transactionType is a single shared enum constant, so field1 and field2 are
                    // the same object. This filter call has to read intValue 2 before the
                    // assignment below overwrites it with 1.
                    field1.intValue = 2;
                    this.showPickingNotification(POSTransInventoryHeaderTable
                            .filter(helperClass.getdb(),new POSTransInventoryHeaderTable.fieldsEnum[]{field1}));

                    POSTransInventoryHeaderTable.fieldsEnum field2 =
                            POSTransInventoryHeaderTable.fieldsEnum.transactionType;
                    field2.intValue = 1;

                    this.showReceivingNotification(POSTransInventoryHeaderTable
                            .filter(helperClass.getdb(),new POSTransInventoryHeaderTable.fieldsEnum[]{field2}));
                }
            }
        }
        catch (Exception e) {
            Log.e("getDocuments",e.toString());
        }
    }
}
