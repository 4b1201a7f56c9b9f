/*
 * Background job that pulls items, item variants, barcodes, serials and cycle-count items in that
 * fixed order, using one database helper and waiting on each step through execute().get(). It runs
 * in the foreground with a low-importance notification. A failed step is logged and does not stop
 * the steps after it. When the cycle-count pull succeeds, it posts or refreshes one notification
 * per worksheet of the current profile's store. Finally it reschedules itself unless the intent
 * carries disableReschedule set to true.
 */
package com.talnetec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.List;

public class RecordPullIntentService extends JobIntentService {
    /**
     * Channel for the foreground sync notification; cycle-count alerts use a separate
     * high-importance channel.
     */
    private static final String CHANNEL_ID = "BCIP_SYNCING_CHANNEL";
    private static final String CYCLE_COUNT_CHANNEL_ID = "BCIP_CYCLE_COUNT_CHANNEL";

    /**
     * JobIntentService expects the same jobId for every enqueue of this class, so callers should
     * pass a constant.
     */
    public static void enqueueWork(Context ctxt, Intent intent, int jobId) {
        enqueueWork(ctxt, RecordPullIntentService.class, jobId, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Promotes the job to a foreground service before any network or database work starts.
        showRunningNotification();

        Log.i("recordPullIntentService", "Pulling Records");

        // Items
        DatabaseHelperClass dbh = new DatabaseHelperClass(getApplicationContext());
        // The same helper is shared by all five pull steps and by the notification lookup.
        getItems(dbh);

        // Barcode
        getItemVariants(dbh);
        getBarcodes(dbh);

        // Serial
        getSerials(dbh);

        // Get items for cycle counting
        getCycleCountItems(dbh);

        // Reschedule itself if it was not a manual call
        try {
            // getExtras() returns null when the intent carries no extras; the NullPointerException
            // lands in the catch below. A missing key reads as false. Both cases lead to
            // rescheduling.
            boolean disableReschedule = intent.getExtras().getBoolean("disableReschedule");

            if (!disableReschedule) Misc.scheduleJob(this, "REC_UPDATE");
        } catch(Exception e) {
            // Any failure while reading the flag defaults to rescheduling, so the periodic cycle
            // keeps running.
            Misc.scheduleJob(this, "REC_UPDATE");
        }
    }

    private void showRunningNotification() {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Syncing")
                .setContentText("Syncing to Business Central")
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .setContentIntent(pendingIntent)
                .build();

        // Id 1 is reserved for this notification; cycle-count notifications use worksheetSeqNo +
        // 99.
        startForeground(1, notification);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. Registering an existing channel id again
        // is allowed by NotificationManager.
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

    /**
     * A false result logs the task's own error string, and an exception logs its text. Neither is
     * rethrown, so onHandleWork always continues with the next step.
     */
    private void getItems(DatabaseHelperClass dbh) {
        GetItems getItems = new GetItems(dbh);

        try {
            boolean result = getItems.execute().get();
            if (!result) {
                Log.e("getItems", getItems.getErrorString());
            }
        } catch (Exception e) {
            Log.e("getItems", e.toString());
        }
    }

    private void getItemVariants(DatabaseHelperClass dbh) {
        GetItemVariants getItemVariants = new GetItemVariants(dbh);

        try {
            boolean result = getItemVariants.execute().get();
            if (!result) {
                Log.e("getItemVariants", getItemVariants.getErrorString());
            }
        } catch (Exception e) {
            Log.e("getItemVariants", e.toString());
        }
    }

    private void getBarcodes(DatabaseHelperClass dbh) {
        GetBarcodes getBarcodes = new GetBarcodes(dbh);

        try {
            boolean result = getBarcodes.execute().get();
            if (!result) {
                Log.e("getBarcodes", getBarcodes.getErrorString());
            }
        } catch (Exception e) {
            Log.e("getBarcodes", e.toString());
        }
    }

    private void getSerials(DatabaseHelperClass dbh) {
        GetSerials getSerials = new GetSerials(dbh);

        try {
            boolean result = getSerials.execute().get();
            if (!result) {
                Log.e("getSerials", getSerials.getErrorString());
            }
        } catch (Exception e) {
            Log.e("getSerials", e.toString());
        }
    }

    /**
     * Returns early on failure, so notifications are posted only after a successful cycle-count
     * pull.
     */
    private void getCycleCountItems(DatabaseHelperClass dbh) {
        GetCycleCountItems getCycleCountItems = new GetCycleCountItems(dbh);

        try {
            boolean result = getCycleCountItems.execute().get();
            if (!result) {
                Log.e("getCycleCountItems", getCycleCountItems.getErrorString());
                return;
            }
        } catch (Exception e) {
            Log.e("getCycleCountItems", e.toString());
            return;
        }

        try {
            ConnectionProfileTable prof = dbh.getCurrentProfilesProfile();
            WorksheetTable.fieldsEnum fld = WorksheetTable.fieldsEnum.storeNo;
            // Writes the store filter onto the shared enum constant, where it stays for later
            // filters that use storeNo.
            fld.stringValue = prof.storeNo;
            WorksheetTable.fieldsEnum[] filterFields = {fld};

            for (WorksheetTable worksheet : WorksheetTable.filter(dbh.getdb(), filterFields)) {
                List<CycleCountItemTable> cycleCountItems = worksheet.getCycleCountItems();
                // getActiveNotifications, used inside showCycleCountNotification, needs API 23. On
                // older versions the items are still loaded, but no notification is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The id gives one notification per worksheet; for example, worksheetSeqNo 1
                    // maps to id 100.
                    showCycleCountNotification(worksheet.description, cycleCountItems.size(), worksheet.worksheetSeqNo + 99);
                }
            }
        } catch (Exception e) {
            Log.e("cycleCountNotification", e.toString());
        }
    }

    /**
     * If a notification with this id is showing and the count is zero or less, it is cancelled. If
     * it is showing and was posted under 30 minutes ago, it is left untouched. Otherwise the code
     * falls through: a zero count posts nothing, and any other count posts or replaces the
     * notification.
     */
    private void showCycleCountNotification(String worksheetName, int noOfItems, int notificationNo) {
        createCycleCountNotificationChannel();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        for (StatusBarNotification activeNotification : manager.getActiveNotifications()) {
            if (activeNotification.getId() == notificationNo) {
                if (noOfItems <= 0) {
                    manager.cancel(notificationNo);
                    return;
                } else {
                    // The notification is still showing; leave it alone if it was posted less than 30 minutes ago.
                    Date dateNow = new Date();
                    long diff = dateNow.getTime() - activeNotification.getPostTime();
                    // 30*60*1000 is 1,800,000 ms. For example, a notification posted 45 minutes
                    // ago gives a diff of 2,700,000, which is not below that, so it gets re-posted
                    // with the new count.
                    if ((diff < 30*60 * 1000)) return;
                }
            }
        }



        Log.i("cycleCountNotification", "No Of Items: " + noOfItems);
        if (noOfItems == 0) return;

        Notification notification = new NotificationCompat.Builder(this, CYCLE_COUNT_CHANNEL_ID)
                .setContentTitle("Endurtekin Talning")
                .setContentText("Þú átt eftir að telja " + noOfItems + " vörur í " + worksheetName)
                .setSmallIcon(R.drawable.notification_barcode_icon)
                .build();

        // Notifying with an id that is already showing replaces that notification instead of
        // adding a second one.
        manager.notify(notificationNo, notification);
    }

    private void createCycleCountNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CYCLE_COUNT_CHANNEL_ID,
                    "Cycle Counting",
                    NotificationManager.IMPORTANCE_HIGH
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
