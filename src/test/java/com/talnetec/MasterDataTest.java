/*
 * Checks the master data pulls for a logged-in staff member: items, variants, serials, worksheets
 * and cycle count items. Each pull resolves with the rows it stored, which can then be read again
 * locally. values flattens a resolved array into one string per row, so one list comparison checks
 * both content and order. Later tests change the server's data between pulls, or write to
 * temporary tables, to check how local rows are replaced and deleted.
 */
package com.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {
    @Rule
    public final App app = new App();

    @Before
    public void start() throws Exception {
        app.logIn();
    }

    /**
     * Reads each row as a java.util.Map and joins the given keys with single spaces. For example,
     * keys itemNo and code give "40000 RED", and a missing key appends the text null rather than
     * failing.
     */
    private static List<String> values(Object array, String... keys) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < ((ReadableArray) array).size(); i++) {
            StringBuilder value = new StringBuilder();
            for (String key : keys) {
                Object field = ((java.util.Map<?, ?>) ((ReadableArray) array).getMap(i)).get(key);
                value.append(value.length() > 0 ? " " : "").append(field);
            }
            values.add(value.toString());
        }
        return values;
    }

    @Test
    public void itemsArePulledReadAndSearched() throws Exception {
        // getItems resolves with the four items in the order 40000 to 70000, and getAllItems then
        // reads the same four back.
        assertEquals(List.of("40000", "50000", "60000", "70000"), values(app.call("getItems"), "itemNo"));
        assertEquals(4, ((ReadableArray) app.call("getAllItems")).size());
        ReadableMap phone = (ReadableMap) app.call("getItem", "60000");
        assertEquals("Phone", phone.getString("description"));
        assertEquals(1, phone.getInt("requiresSerialInSales"));
        // An unknown item number rejects with itemNotFound.
        assertEquals("itemNotFound", assertThrows(App.Rejected.class, () -> app.call("getItem", "99999")).code);

        // searchQuery is checked only after runRecordPull has done the work a record pull queues.
        // It matches by item number, by a text fragment and by a 13-digit code, and a query with
        // no match resolves with an empty array.
        app.runRecordPull();
        assertEquals(List.of("70000"), values(app.call("searchQuery", "70000"), "itemNo"));
        assertEquals(List.of("40000"), values(app.call("searchQuery", "Bicyc"), "itemNo"));
        assertEquals(List.of("70000"), values(app.call("searchQuery", "5690000700006"), "itemNo"));
        assertEquals(List.of(), values(app.call("searchQuery", "nothing"), "itemNo"));
    }

    @Test
    public void itemVariantsArePulled() throws Exception {
        assertEquals(List.of("40000 RED Red", "50000 BLUE Blue", "60000 GOLD Gold"),
                values(app.call("getItemVariants"), "itemNo", "code", "description"));
    }

    @Test
    public void aSecondPullInsertsNewKeysUpdatesChangedRowsAndDeletesGoneOnes() throws Exception {
        app.call("getItemVariants");
        JSONArray variants = app.server.company("CRONUS").getJSONArray("itemvariants");
        // Removing the third variant, renaming the second and appending a new key covers all three
        // cases at once: the gone row is deleted, the changed row is updated, and the new row is
        // added after the kept ones.
        variants.remove(2);
        variants.getJSONObject(1).put("description", "Navy");
        // A new key whose parts each stand in other rows
        variants.put(new JSONObject().put("itemNo", "40000").put("code", "BLUE").put("description", "Blue").put("description2", ""));

        assertEquals(List.of("40000 RED Red", "50000 BLUE Navy", "40000 BLUE Blue"),
                values(app.call("getItemVariants"), "itemNo", "code", "description"));
    }

    @Test
    public void serialsArePulledForTheProfilesLocationOnly() throws Exception {
        // Only the two serials for the profile's location come back. SN-2001 is not among them, so
        // getSerial rejects it with serialNotFound and names it in the message.
        assertEquals(List.of("SN-1001 60000", "SN-1002 60000"), values(app.call("getSerials"), "serialNo", "itemNo"));
        assertEquals(2, ((ReadableMap) app.call("getSerial", "SN-1002")).getInt("entryNo"));
        App.Rejected unknown = assertThrows(App.Rejected.class, () -> app.call("getSerial", "SN-2001"));
        assertEquals("serialNotFound", unknown.code);
        assertEquals("Serial No: SN-2001 does not exist", unknown.getMessage());
    }

    @Test
    public void worksheetsArePulledAndFilteredByStoreTypeAndUncountedItems() throws Exception {
        assertEquals(List.of("1", "2", "3", "4"), values(app.call("getWorksheets"), "worksheetSeqNo"));
        assertEquals(4, ((ReadableArray) app.call("getAllWorksheets")).size());
        // The cycle count items are pulled first because the type filter also drops worksheets
        // with no uncounted items. Marking all of worksheet 1's items counted removes it from the
        // type 1 list.
        app.call("getCycleCountItems");
        assertEquals(List.of("1", "2"), values(app.call("filterWorksheetsByType", 1), "worksheetSeqNo"));
        assertEquals(List.of("3"), values(app.call("filterWorksheetsByType", 2), "worksheetSeqNo"));

        app.module.helperClass.getdb().execSQL("UPDATE CycleCountItem SET counted = 1 WHERE worksheetSeqNo = 1");
        assertEquals(List.of("2"), values(app.call("filterWorksheetsByType", 1), "worksheetSeqNo"));
    }

    @Test
    public void cycleCountItemsArePulledUpToTodayAndUncounted() throws Exception {
        app.call("getWorksheets");
        List<String> expected = List.of("1 40000", "1 70000", "4 40000");
        // The pull and the local read give the same three items. getWorksheetCycleCountItems
        // narrows them to worksheet 1, and an unknown worksheet rejects with worksheetMissing.
        assertEquals(expected, values(app.call("getCycleCountItems"), "worksheetSeqNo", "itemNo"));
        assertEquals(expected, values(app.call("getAllCycleCountItems"), "worksheetSeqNo", "itemNo"));
        assertEquals(List.of("40000", "70000"), values(app.call("getWorksheetCycleCountItems", 1), "itemNo"));
        assertEquals("worksheetMissing", assertThrows(App.Rejected.class, () -> app.call("getWorksheetCycleCountItems", 9)).code);
    }

    @Test
    public void recordsFilteredFromATemporaryTableAreDeletedThere() {
        SQLiteDatabase db = app.module.helperClass.getdb();
        // The true argument makes each table class work on its temporary table. A record found by
        // filter there must delete from that same table, leaving it empty.
        SerialTable serial = new SerialTable(db, true);
        serial.serialNo = "SN-1001";
        serial.insert();
        assertTrue(SerialTable.filter(db, null, true).get(0).delete());
        assertEquals(0, SerialTable.filter(db, null, true).size());

        BarcodeTable barcode = new BarcodeTable(db, true);
        barcode.barcodeNo = "5690000400011";
        barcode.insert();
        assertTrue(BarcodeTable.filter(db, null, true).get(0).delete());
        assertEquals(0, BarcodeTable.filter(db, null, true).size());

        WorksheetTable worksheet = new WorksheetTable(db, true);
        worksheet.worksheetSeqNo = 1;
        worksheet.insert();
        assertTrue(WorksheetTable.filter(db, null, true).get(0).delete());
        assertEquals(0, WorksheetTable.filter(db, null, true).size());

        CycleCountItemTable cycleCountItem = new CycleCountItemTable(db, true);
        cycleCountItem.worksheetSeqNo = 1;
        cycleCountItem.itemNo = "40000";
        cycleCountItem.insert();
        assertTrue(CycleCountItemTable.filter(db, null, true).get(0).delete());
        assertEquals(0, CycleCountItemTable.filter(db, null, true).size());
    }

    @Test
    public void pullsWithoutACurrentProfileAreRejectedWithItsMessage() throws Exception {
        app.call("removeCurrentProfile");
        // With the current profile removed, all five pulls reject with the same message. The pull
        // name is passed as the assertion message, so a failure names the pull.
        for (String pull : new String[] {"getItems", "getItemVariants", "getSerials", "getWorksheets", "getCycleCountItems"}) {
            assertEquals(pull, "Connection Profile has not been set", assertThrows(App.Rejected.class, () -> app.call(pull)).getMessage());
        }
    }
}
