/*
 * Drives the document and inventory transaction calls of DatabaseHelper against the
 * BusinessCentralServer, with each test starting logged in as staff 101. Documents pulled by
 * getDocumentList land in the PosTransInventoryHeader and PosTransInventoryLine tables, while
 * entered counts go into TransInventoryHeader and TransInventoryLine. sendDocument and
 * sendInventoryTransaction post these to the server and remove the local record only when the
 * server accepts it. serverDocument reads the server's own JSON, so a test can check or change
 * what the server holds between calls.
 */
package com.talnetec;

import static com.talnetec.App.array;
import static com.talnetec.App.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import businesscentral.BusinessCentralServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    @Rule
    public final App app = new App();

    @Before
    public void start() throws Exception {
        // logIn makes the server's profile current and then logs staff 101 in, before every test
        // in this class.
        app.logIn();
    }

    /**
     * Finds a document in the server company's documents array by transactionNo. The refused-send
     * test relies on a put on the result changing what the server answers.
     */
    private JSONObject serverDocument(String transactionNo) throws Exception {
        return BusinessCentralServer.find(app.server.company("CRONUS").getJSONArray("documents"), "transactionNo", transactionNo);
    }

    @Test
    public void documentListIsPulledReadFilteredAndDeleted() throws Exception {
        // getDocumentList is given an empty string and resolves true, not the rows. The pulled
        // headers are then read from the local table by transactionNo.
        assertEquals(true, app.call("getDocumentList", ""));
        ReadableMap pick = (ReadableMap) app.call("getPosTransInventoryHeader", "PICK-0001");
        // transactionType 2 marks the pick. With nothing counted yet, qtyLeft still equals
        // totalQty, which is 5 across 2 lines.
        assertEquals(2, pick.getInt("transactionType"));
        assertEquals("Hotel Borg", pick.getString("documentMemberName"));
        assertEquals("SO-1001", pick.getString("documentNo"));
        assertEquals(2, pick.getInt("noOfItems"));
        assertEquals(5.0, pick.getDouble("totalQty"), 0);
        assertEquals(5.0, pick.getDouble("qtyLeft"), 0);

        // Filters take parallel arrays of column names and values. Here transactionType 1 matches
        // only the receipt.
        ReadableArray receipts = (ReadableArray) app.call("filterPosTransInventoryHeader", array("transactionType"), array(1));
        assertEquals(1, receipts.size());
        assertEquals("RECV-0001", receipts.getMap(0).getString("transactionNo"));

        assertEquals(true, app.call("deletePosTransInventoryHeader", "RECV-0001"));
        // A deleted pulled header rejects with code notFound, and the filter no longer finds it.
        assertEquals("notFound", assertThrows(App.Rejected.class, () -> app.call("getPosTransInventoryHeader", "RECV-0001")).code);
        assertEquals(0, ((ReadableArray) app.call("filterPosTransInventoryHeader", array("transactionType"), array(1))).size());
    }

    @Test
    public void documentLinesArePulledFilteredDeletedAndCounted() throws Exception {
        app.call("getDocumentList", "");
        assertEquals(3, ((ReadableArray) app.call("getDocuments")).size());
        ReadableArray pickLines = (ReadableArray) app.call("filterPosTransInventoryLine", array("transactionNo"), array("PICK-0001"));
        assertEquals(2, pickLines.size());
        assertEquals(18.0, pickLines.getMap(1).getDouble("quantityBase"), 0);
        assertEquals(18.0, pickLines.getMap(1).getDouble("outstandingQtyBase"), 0);

        app.call("insertTransInventoryLine", map("transactionNo", "PICK-0001", "itemNo", "40000", "variantCode", "RED", "quantity", 1.0));
        app.call("insertTransInventoryLine", map("transactionNo", "PICK-0001", "itemNo", "40000", "variantCode", "RED", "quantity", 2.0));
        assertEquals(3.0, app.call("getPosTransInventoryLineCountedQty", "PICK-0001", 10000));
        app.call("insertTransInventoryLine", map("transactionNo", "RECV-0001", "itemNo", "60000", "serialNo", "SN-1003", "quantity", 1.0));
        app.call("insertTransInventoryLine", map("transactionNo", "RECV-0001", "itemNo", "60000", "serialNo", "SN-9999", "quantity", 1.0));
        assertEquals(1.0, app.call("getPosTransInventoryLineCountedQty", "RECV-0001", 10000));
        // A line number the document lacks rejects with posTransInvLineMissing.
        assertEquals("posTransInvLineMissing",
                assertThrows(App.Rejected.class, () -> app.call("getPosTransInventoryLineCountedQty", "PICK-0001", 5)).code);

        assertEquals(true, app.call("deletePosTransInventoryLine", "PICK-0001", 20000));
        assertEquals(1, ((ReadableArray) app.call("filterPosTransInventoryLine", array("transactionNo"), array("PICK-0001"))).size());
    }

    @Test
    public void getDocumentsWithNoDocumentsResolvesWithNone() throws Exception {
        // Without a pull first, getDocuments resolves with an empty array rather than rejecting.
        assertEquals(0, ((ReadableArray) app.call("getDocuments")).size());
    }

    @Test
    public void enteredTransactionsAreInsertedModifiedReadFilteredAndDeleted() throws Exception {
        // The module assigns the transactionNo, and storeNo and posTerminalNo are filled from the
        // current profile.
        ReadableMap header = (ReadableMap) app.call("insertTransInventoryHeader", map("staffId", "101", "transactionType", 3));
        String transactionNo = header.getString("transactionNo");
        assertEquals("S0001", header.getString("storeNo"));
        assertEquals("P0001", header.getString("posTerminalNo"));
        // modify takes the key plus the changed fields and resolves with the updated header. The
        // staffId set at insert survives it.
        ReadableMap modified = (ReadableMap) app.call("modifyTransInventoryHeader", map("transactionNo", transactionNo, "documentNo", "CC-1"));
        assertEquals("CC-1", modified.getString("documentNo"));
        ReadableMap stored = (ReadableMap) app.call("getTransInventoryHeader", transactionNo);
        assertEquals("CC-1", stored.getString("documentNo"));
        assertEquals("101", stored.getString("staffId"));
        assertEquals(1, ((ReadableArray) app.call("filterTransInventoryHeader", array("documentNo"), array("CC-1"))).size());
        assertEquals("recordNotExist",
                assertThrows(App.Rejected.class, () -> app.call("modifyTransInventoryHeader", map("transactionNo", "NONE"))).code);

        app.call("insertTransInventoryLine", map("transactionNo", transactionNo, "itemNo", "40000", "quantity", 1.0));
        app.call("insertTransInventoryLine", map("transactionNo", transactionNo, "itemNo", "70000", "quantity", 1.0));
        app.call("modifyTransInventoryLine", map("transactionNo", transactionNo, "lineNo", 10000, "quantity", 4.0));
        ReadableMap line = (ReadableMap) app.call("getTransInventoryLine", transactionNo, 10000);
        assertEquals(4.0, line.getDouble("quantity"), 0);
        assertEquals("40000", line.getString("itemNo"));
        // Each line also copies storeNo from the profile.
        assertEquals("S0001", line.getString("storeNo"));
        assertEquals(2, ((ReadableArray) app.call("getTransInventoryLines", transactionNo)).size());
        ReadableArray bottles = (ReadableArray) app.call("filterTransInventoryLines", array("itemNo"), array("70000"));
        assertEquals(20000, bottles.getMap(0).getInt("lineNo"));

        assertEquals(true, app.call("deleteTransInventoryLine", transactionNo, 20000));
        assertEquals("transInventoryLineNoExist",
                assertThrows(App.Rejected.class, () -> app.call("deleteTransInventoryLine", transactionNo, 20000)).code);
        assertEquals(true, app.call("deleteTransInventoryHeader", transactionNo));
        assertEquals("transInventoryHeaderNotExist",
                assertThrows(App.Rejected.class, () -> app.call("getTransInventoryHeader", transactionNo)).code);
        assertEquals(0, ((ReadableArray) app.call("getTransInventoryLines", transactionNo)).size());
    }

    @Test
    public void sendDocumentSendsTheEnteredLinesAndDeletesTheLocalDocument() throws Exception {
        app.call("getDocumentList", "");
        app.call("getDocuments");
        app.call("insertTransInventoryLine", map("transactionNo", "PICK-0001", "itemNo", "40000", "variantCode", "RED", "quantity", 2.0));
        app.call("insertTransInventoryLine", map("transactionNo", "PICK-0001", "itemNo", "70000", "itemDescription", "Trinkflasche groß", "quantity", 1.0));

        // On success, the local document is gone, and the server has logged one IM_SEND_DOCUMENT
        // request with staff 101 and both lines. The non-ASCII description arrives intact.
        assertEquals(true, app.call("sendDocument", "PICK-0001"));
        assertEquals("notFound", assertThrows(App.Rejected.class, () -> app.call("getPosTransInventoryHeader", "PICK-0001")).code);
        JSONObject received = app.server.company("CRONUS").getJSONArray("received").getJSONObject(0);
        assertEquals("IM_SEND_DOCUMENT", received.getString("requestId"));
        assertEquals("101", received.getString("staffId"));
        assertEquals(2, received.getJSONArray("lines").length());
        assertEquals("Trinkflasche groß", received.getJSONArray("lines").getJSONObject(1).getString("itemDescription"));
        // The server then lowers outstandingQty: the first line reaches 0 and the second keeps 2.
        assertEquals(0.0, serverDocument("PICK-0001").getJSONArray("lines").getJSONObject(0).getDouble("outstandingQty"), 0);
        assertEquals(2.0, serverDocument("PICK-0001").getJSONArray("lines").getJSONObject(1).getDouble("outstandingQty"), 0);
    }

    @Test
    public void sendInventoryTransactionMarksItemsCountedAndRefreshesCycleCountItems() throws Exception {
        app.call("getWorksheets");
        assertEquals(3, ((ReadableArray) app.call("getCycleCountItems")).size());
        String transactionNo = ((ReadableMap) app.call("insertTransInventoryHeader", map("staffId", "101"))).getString("transactionNo");
        app.call("insertTransInventoryLine", map("transactionNo", transactionNo, "itemNo", "40000", "quantity", 3.0));
        app.call("insertTransInventoryLine", map("transactionNo", transactionNo, "itemNo", "70000", "quantity", 7.0));

        // The transaction is deleted locally once the server accepts it, and the second line's
        // quantity of 7 reaches the server as entered.
        assertEquals(true, app.call("sendInventoryTransaction", transactionNo));
        assertEquals("transInventoryHeaderNotExist",
                assertThrows(App.Rejected.class, () -> app.call("getTransInventoryHeader", transactionNo)).code);
        JSONObject received = app.server.company("CRONUS").getJSONArray("received").getJSONObject(0);
        assertEquals("IM_SEND_INVENTORY_TRANSACTION", received.getString("requestId"));
        assertEquals(7.0, received.getJSONArray("lines").getJSONObject(1).getDouble("quantity"), 0);

        // DataPuller refreshes the cycle count items on its own thread: only store S0002's item is left
        long deadline = System.currentTimeMillis() + 20000;
        ReadableArray left = (ReadableArray) app.call("getAllCycleCountItems");
        // The test polls every 100 ms for up to 20 seconds rather than asserting at once, because
        // the refresh can finish after the Promise has resolved.
        while (left.size() != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            left = (ReadableArray) app.call("getAllCycleCountItems");
        }
        assertEquals(1, left.size());
        assertEquals(4, left.getMap(0).getInt("worksheetSeqNo"));
    }

    @Test
    public void aRefusedSendIsRejectedWithTheServersTextAndKeepsTheLocalRecord() throws Exception {
        app.call("getDocumentList", "");
        // Renaming the document on the server makes the server refuse the send. The rejection has
        // code responseError and carries the server's own text.
        serverDocument("RECV-0001").put("transactionNo", "RECV-GONE");
        App.Rejected document = assertThrows(App.Rejected.class, () -> app.call("sendDocument", "RECV-0001"));
        assertEquals("responseError", document.code);
        assertEquals("Document RECV-0001 does not exist", document.getMessage());
        assertEquals("RECV-0001", ((ReadableMap) app.call("getPosTransInventoryHeader", "RECV-0001")).getString("transactionNo"));

        // Staff 999 is unknown to the server, so the send rejects with the server's text. The
        // local header keeps its staffId, and the server records no received request.
        String transactionNo = ((ReadableMap) app.call("insertTransInventoryHeader", map("staffId", "999"))).getString("transactionNo");
        App.Rejected transaction = assertThrows(App.Rejected.class, () -> app.call("sendInventoryTransaction", transactionNo));
        assertEquals("Staff 999 does not exist in store S0001", transaction.getMessage());
        assertEquals("999", ((ReadableMap) app.call("getTransInventoryHeader", transactionNo)).getString("staffId"));
        assertEquals(0, app.server.company("CRONUS").getJSONArray("received").length());
    }
}
