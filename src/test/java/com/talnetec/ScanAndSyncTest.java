package com.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import com.darryncampbell.rndatawedgeintents.ObservableObject;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanAndSyncTest {
    @Rule
    public final App app = new App();
    private Application application;
    private JobScheduler jobScheduler;

    @Before
    public void start() throws Exception {
        app.logIn();
        application = RuntimeEnvironment.getApplication();
        jobScheduler = application.getSystemService(JobScheduler.class);
        // Start leaves the REC_UPDATE and DOC_UPDATE jobs pending, as StartTest shows, so they are
        // cancelled here. After that, getPendingJob only finds jobs that the test's own steps
        // scheduled.
        jobScheduler.cancelAll();
    }

    // DataWedge's broadcast of a scan
    private ReadableMap scan(String data, String eventName) {
        // The scanned text rides on com.talnetec.ACTION, the action the app registers its scan
        // receiver for. Idling the main looper delivers the broadcast, so the emitted event can be
        // read at once.
        application.sendBroadcast(new Intent("com.talnetec.ACTION").putExtra("com.symbol.datawedge.data_string", data));
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> events = app.events(eventName);
        // Events pile up over a test, so the last one belongs to this scan: after the fourth scan
        // the list holds four maps and index 3 is returned. Raw scans emit plain strings, not
        // maps, so for any other event name null is returned and the caller reads app.events
        // itself.
        return eventName.equals("tegra_scan") ? (ReadableMap) events.get(events.size() - 1) : null;
    }

    // The OS running an IPJobService job of the given type
    private void runJob(String jobType) {
        PersistableBundle extras = new PersistableBundle();
        // jobType is the only extra the job carries, set to REC_UPDATE or DOC_UPDATE by the tests.
        extras.putString("jobType", jobType);
        // create() runs onCreate first, as the OS would before a job. The test then calls
        // onStartJob with parameters whose fields are all null, false or zero except the extras.
        IPJobService service = Robolectric.buildService(IPJobService.class).create().get();
        // The job only hands the work on, so it is finished when onStartJob returns
        assertFalse(service.onStartJob(new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null)));
    }

    private Map<Integer, String> notifications() {
        Map<Integer, String> texts = new HashMap<>();
        for (StatusBarNotification notification : application.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Keyed by notification id, holding each notification's EXTRA_TEXT, which is null when
            // a notification has no text.
            texts.put(notification.getId(), notification.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    // Waits for a service's pulls, which run on their own thread, to stop it
    private static void awaitStopped(BackgroundDataPull service) throws InterruptedException {
        // Polls every 50 ms for at most 20 s and then asserts, so a pull that never calls stopSelf
        // fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String scheduledService(int jobId) {
        JobInfo job = jobScheduler.getPendingJob(jobId);
        assertNotNull("job " + jobId, job);
        return job.getService().getClassName();
    }

    @Test
    public void scansEmitTheScannedItemFromTheSyncedData() throws Exception {
        app.runRecordPull();

        ReadableMap serial = scan("SN-1001", "tegra_scan");
        // scanType tells which lookup matched: serial for SN-1001, barcode for the next two scans,
        // and error for 123.
        assertEquals("serial", serial.getString("scanType"));
        assertEquals("normal", serial.getString("itemType"));
        assertEquals("60000", serial.getString("itemNo"));
        assertEquals(1, serial.getInt("itemRequiresSerialInSales"));

        ReadableMap variant = scan("5690000400011", "tegra_scan");
        assertEquals("barcode", variant.getString("scanType"));
        assertEquals("variant", variant.getString("itemType"));
        assertEquals("RED", variant.getString("variantCode"));
        assertEquals("Red", variant.getString("itemVariantDescription"));
        assertEquals("Bicycle", variant.getString("itemDescription"));

        ReadableMap plain = scan("5690000700006", "tegra_scan");
        assertEquals("barcode", plain.getString("scanType"));
        assertEquals("normal", plain.getString("itemType"));
        assertEquals("BOX", plain.getString("barcodeUnitOfMeasure"));
        assertEquals(6.0, plain.getDouble("qtyPerUom"), 0);

        // An unmatched code still emits on tegra_scan, with the code echoed back and named in
        // errorText.
        ReadableMap unknown = scan("123", "tegra_scan");
        assertEquals("error", unknown.getString("scanType"));
        assertEquals("123", unknown.getString("barcode"));
        assertTrue(unknown.getString("errorText").contains("123"));

        app.call("useRawScan", true);
        scan("5690000400011", "tegra_scan_raw");
        assertEquals(List.of("5690000400011"), app.events("tegra_scan_raw"));
        // With useRawScan on, the scan reaches only tegra_scan_raw, as its plain string.
        // tegra_scan stays at 4, the four scans made before the switch.
        assertEquals(4, app.events("tegra_scan").size());

        ObservableObject.getInstance().updateValue(new Intent("com.talnetec.NEW_PICK"));
        assertEquals(1, app.events("newPicks").size());

        // A destroyed host's DataWedge no longer takes DataWedge's intents
        app.activity.pause().stop().destroy();
        ObservableObject.getInstance().updateValue(new Intent("com.talnetec.NEW_PICK"));
        assertEquals(1, app.events("newPicks").size());
    }

    @Test
    public void recordSyncJobPullsRecordsNotifiesCycleCountsAndReschedules() throws Exception {
        app.call("getWorksheets");
        // Running REC_UPDATE hands the work on by scheduling RecordPullIntentService as job 1. The
        // pull itself is run next, through app.runRecordPull.
        runJob("REC_UPDATE");
        assertEquals(RecordPullIntentService.class.getName(), scheduledService(1));

        RecordPullIntentService service = app.runRecordPull();
        assertEquals(4, ((ReadableArray) app.call("getAllItems")).size());
        assertEquals(3, ((ReadableArray) app.call("getAllCycleCountItems")).size());
        assertEquals("60000", ((ReadableMap) app.call("getSerial", "SN-1001")).getString("itemNo"));
        assertEquals("Syncing to Business Central",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        Map<Integer, String> notifications = notifications();
        // Notification 100 says, in Icelandic, that 2 items are still to be counted in Weekly
        // count. Nothing is posted under id 101.
        assertEquals("Þú átt eftir að telja 2 vörur í Weekly count", notifications.get(100));
        assertEquals(null, notifications.get(101));
        assertEquals(IPJobService.class.getName(), scheduledService(Misc.REC_UPDATE_JOB_ID));
        // The pull rescheduled REC_UPDATE on IPJobService with a minimum wait of 5 * 60 * 1000 =
        // 300000 ms.
        assertEquals(5 * 60 * 1000, jobScheduler.getPendingJob(Misc.REC_UPDATE_JOB_ID).getMinLatencyMillis());
        Misc.scheduleJob(application, "DOC_UPDATE", false);
        // Scheduling DOC_UPDATE with false gives 15 * 1000 = 15000 ms, a far shorter wait than the
        // 300000 ms left for REC_UPDATE.
        assertEquals(15 * 1000, jobScheduler.getPendingJob(Misc.DOC_UPDATE_JOB_ID).getMinLatencyMillis());

        jobScheduler.cancelAll();
        // Because the scheduler was emptied just before, the job 1 found afterwards must come from
        // startRecordPull, which schedules the same service as REC_UPDATE.
        assertEquals(null, app.call("startRecordPull"));
        assertEquals(RecordPullIntentService.class.getName(), scheduledService(1));
    }

    @Test
    public void documentSyncJobPullsDocumentsNotifiesPicksAndReceiptsAndReschedules() throws Exception {
        runJob("DOC_UPDATE");
        assertEquals(DocumentPullIntentService.class.getName(), scheduledService(2));

        // onHandleWork runs directly on the test thread, so the document pull has finished before
        // the checks.
        Robolectric.buildService(DocumentPullIntentService.class).create().get().onHandleWork(new Intent());
        assertEquals(4, ((ReadableArray) app.call("getAllWorksheets")).size());
        assertEquals("PICK-0001", ((ReadableMap) app.call("getPosTransInventoryHeader", "PICK-0001")).getString("transactionNo"));
        assertEquals(3, ((ReadableArray) app.call("filterPosTransInventoryLine", App.array(), App.array())).size());
        // Only the document pull ran in this test, so SN-1002 reached the serial table through
        // that pull.
        assertEquals("60000", ((ReadableMap) app.call("getSerial", "SN-1002")).getString("itemNo"));
        Map<Integer, String> notifications = notifications();
        // Notification 1001 counts new picks and 1002 counts new receipts, 1 each. The pick text
        // ends in a space, which assertEquals must match exactly.
        assertEquals("Þú átt 1 nýjar vöruafhendingar ", notifications.get(1001));
        assertEquals("Þú átt 1 nýjar móttökur", notifications.get(1002));
        assertEquals(IPJobService.class.getName(), scheduledService(Misc.DOC_UPDATE_JOB_ID));

        jobScheduler.cancelAll();
        assertEquals(null, app.call("startDocumentPull"));
        assertEquals(DocumentPullIntentService.class.getName(), scheduledService(2));
    }

    @Test
    public void documentSyncShowsSyncFailedWhenTheServerIsDown() throws Exception {
        app.server.stop();
        Robolectric.buildService(DocumentPullIntentService.class).create().get().onHandleWork(new Intent());
        assertEquals("Failed to sync to Business Central", notifications().get(Misc.SYNC_FAIL_NOTIFICATION_ID));
        // The failed pull still reschedules DOC_UPDATE, so one failure does not end later syncs.
        assertEquals(IPJobService.class.getName(), scheduledService(Misc.DOC_UPDATE_JOB_ID));
    }

    @Test
    public void startServiceStartsBackgroundDataPullForRecordsAndDocuments() throws Exception {
        assertEquals(null, app.call("startService"));
        Intent records = shadowOf(application).getNextStartedService();
        Intent documents = shadowOf(application).getNextStartedService();
        assertEquals(BackgroundDataPull.class.getName(), records.getComponent().getClassName());
        assertEquals("REC_UPDATE", records.getStringExtra("jobType"));
        assertEquals("DOC_UPDATE", documents.getStringExtra("jobType"));

        // The stand-in cannot answer while another thread holds it, yet onStartCommand returns on the main thread
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        new Thread(() -> {
            // handle() is synchronized on the server, so holding its monitor makes every request
            // wait. The 10 s bound frees the lock even if the test dies before releasing it.
            synchronized (app.server) {
                held.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        ServiceController<BackgroundDataPull> recordPull = Robolectric.buildService(BackgroundDataPull.class, records).create().startCommand(0, 1);
        assertFalse(shadowOf(recordPull.get()).isStoppedBySelf());
        released.countDown();
        awaitStopped(recordPull.get());
        assertEquals(4, ((ReadableArray) app.call("getAllItems")).size());
        assertEquals(3, ((ReadableArray) app.call("getAllCycleCountItems")).size());
        assertEquals("Syncing Cycle Count Items",
                shadowOf(recordPull.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        ServiceController<BackgroundDataPull> documentPull = Robolectric.buildService(BackgroundDataPull.class, documents).create().startCommand(0, 2);
        awaitStopped(documentPull.get());
        assertEquals(3, ((ReadableArray) app.call("filterPosTransInventoryLine", App.array(), App.array())).size());
        assertEquals("Syncing Documents",
                shadowOf(documentPull.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // Start's jobs were cancelled, so these pending jobs show that BackgroundDataPull
        // reschedules each sync type after its pull.
        assertEquals("DOC_UPDATE", jobScheduler.getPendingJob(Misc.DOC_UPDATE_JOB_ID).getExtras().getString("jobType"));
        assertEquals("REC_UPDATE", jobScheduler.getPendingJob(Misc.REC_UPDATE_JOB_ID).getExtras().getString("jobType"));
    }
}
