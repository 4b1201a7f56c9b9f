/*
 * Checks what starting MainActivity leaves behind before any login or sync. It expects the
 * DatabaseHelper module and empty data tables, except for one row each in CurrentConnectionProfile
 * and CurrentLogIn. It also expects broadcasts to the DataWedge API that set a config and a
 * default profile, a receiver for scans on com.talnetec.ACTION, and pending REC_UPDATE and
 * DOC_UPDATE jobs that all run on IPJobService.
 */
package com.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final App app = new App();

    @Test
    public void startCreatesModuleDatabaseDataWedgeProfileAndSyncJobs() {
        assertNotNull(app.module);
        assertEquals("DatabaseHelper", app.module.getName());

        for (String table : new String[] {"Item", "ItemVariant", "Barcode", "Serial", "Worksheet", "TransInventoryHeader",
                "TransInventoryLine", "CycleCountItem", "POSTransInventoryHeader", "POSTransInventoryLine", "ConnectionProfile"}) {
            // The table name is the assertion message, so a failure names the table that was not
            // empty.
            assertEquals(table, 0, app.count(table));
        }
        assertEquals(1, app.count("CurrentConnectionProfile"));
        assertEquals(1, app.count("CurrentLogIn"));

        Application application = RuntimeEnvironment.getApplication();
        List<String> dataWedgeExtras = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            // Every broadcast sent at start must carry the API action, so one sent with any other
            // action fails the test. The extras keys collected here show which API commands were
            // sent.
            assertEquals("com.symbol.datawedge.api.ACTION", intent.getAction());
            dataWedgeExtras.addAll(intent.getExtras().keySet());
        }
        assertTrue(dataWedgeExtras.contains("com.symbol.datawedge.api.SET_CONFIG"));
        assertTrue(dataWedgeExtras.contains("com.symbol.datawedge.api.SET_DEFAULT_PROFILE"));
        assertTrue(shadowOf(application).hasReceiverForIntent(new Intent("com.talnetec.ACTION")));

        List<String> jobTypes = new ArrayList<>();
        for (JobInfo job : application.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            assertEquals(IPJobService.class.getName(), job.getService().getClassName());
            jobTypes.add(job.getExtras().getString("jobType"));
        }
        assertTrue(jobTypes.contains("REC_UPDATE"));
        assertTrue(jobTypes.contains("DOC_UPDATE"));
    }
}
