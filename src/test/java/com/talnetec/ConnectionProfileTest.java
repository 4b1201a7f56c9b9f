/*
 * Checks the connection profile calls of DatabaseHelper through the App rule, which invokes each
 * @ReactMethod and waits for its Promise. The tests add profiles that point at the
 * BusinessCentralServer, change them, delete them and make one current. They then read back both
 * the resolved values and the SQLite tables through the module's helper database. A rejected
 * Promise surfaces as App.Rejected, and each negative case asserts its code or message.
 */
package com.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionProfileTest {
    @Rule
    public final App app = new App();

    @Test
    public void connectionProfilesAreAddedModifiedReadAndDeleted() throws Exception {
        int id = app.addProfile();
        // A second, identical profile is still added rather than refused, so the list holds two.
        app.call("addConnectionProfile", app.profile());
        assertEquals(2, ((List<?>) app.call("getAllConnectionProfiles")).size());

        // The change map carries only the id and the one field to change. The read-back of host
        // and oDataPort below shows that fields left out keep their stored values.
        WritableNativeMap change = new WritableNativeMap();
        change.putInt("id", id);
        change.putString("storeNo", "S0002");
        ReadableMap modified = (ReadableMap) app.call("modifyConnectionProfile", change);
        assertEquals("S0002", modified.getString("storeNo"));

        ReadableMap profile = (ReadableMap) app.call("getConnectionProfile", id);
        assertEquals("S0002", profile.getString("storeNo"));
        assertEquals("127.0.0.1", profile.getString("host"));
        assertEquals(app.server.getPort(), profile.getInt("oDataPort"));

        assertEquals(true, app.call("deleteConnectionProfile", id));
        // After deletion, the lookup rejects with code connectionProfileNotFound instead of
        // resolving empty.
        assertEquals("connectionProfileNotFound", assertThrows(App.Rejected.class, () -> app.call("getConnectionProfile", id)).code);
        assertEquals(1, ((List<?>) app.call("getAllConnectionProfiles")).size());
    }

    @Test
    public void modifyConnectionProfileRejectsAMissingOrUnknownId() throws Exception {
        app.addProfile();
        WritableNativeMap noId = new WritableNativeMap();
        noId.putString("storeNo", "S0002");
        assertEquals("idMissing", assertThrows(App.Rejected.class, () -> app.call("modifyConnectionProfile", noId)).code);

        WritableNativeMap unknownId = new WritableNativeMap();
        unknownId.putInt("id", 99);
        assertEquals("Connection Profile 99 does not exist",
                assertThrows(App.Rejected.class, () -> app.call("modifyConnectionProfile", unknownId)).getMessage());
        // Neither failed modify touched profile 1, whose storeNo stays as profile() set it.
        assertEquals("S0001", ((ReadableMap) app.call("getConnectionProfile", 1)).getString("storeNo"));
    }

    @Test
    public void setCurrentProfileClearsDataAndSchedulesRecordSyncAndRemoveCurrentProfileUnsetsIt() throws Exception {
        JobScheduler jobScheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Pending jobs are cleared first, so the REC_UPDATE job found below can only have come
        // from setCurrentProfile.
        jobScheduler.cancelAll();
        // These rows are written straight into the database so the test can prove that
        // setCurrentProfile empties Item and TransInventoryHeader.
        app.module.helperClass.getdb().execSQL("INSERT INTO Item (itemNo) VALUES ('OLD')");
        app.module.helperClass.getdb().execSQL("INSERT INTO TransInventoryHeader (transactionNo) VALUES ('OLD')");
        int id = app.addProfile();
        // Until a profile is made current, getCurrentProfile rejects.
        assertThrows(App.Rejected.class, () -> app.call("getCurrentProfile"));

        assertEquals(true, app.call("setCurrentProfile", id));
        assertEquals(id, ((ReadableMap) app.call("getCurrentProfile")).getInt("id"));
        // The choice is kept as a row in CurrentConnectionProfileTable that holds the profile id.
        assertEquals(id, CurrentConnectionProfileTable.filter(app.module.helperClass.getdb(), null).get(0).connectionProfileId);
        assertEquals(0, app.count("Item"));
        assertEquals(0, app.count("TransInventoryHeader"));
        JobInfo job = jobScheduler.getPendingJob(Misc.REC_UPDATE_JOB_ID);
        assertNotNull(job);
        assertEquals("REC_UPDATE", job.getExtras().getString("jobType"));

        assertEquals(true, app.call("removeCurrentProfile"));
        assertTrue(assertThrows(App.Rejected.class, () -> app.call("getCurrentProfile")).getMessage().contains("has not been set"));
    }
}
