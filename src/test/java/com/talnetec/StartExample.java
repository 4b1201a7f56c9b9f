/*
 * Prints a transcript rather than asserting anything. run walks the module's calls in session
 * order: adding a connection profile and logging in, then the record and document pulls, then
 * sending a pick line, then logging out. Each call goes through show.
 */
package com.talnetec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

// The start example: starts MainActivity under Robolectric beside the Business Central stand-in, then calls the
// DatabaseHelper module as the JS app does and prints each call, what its Promise got and the events emitted.
// Run it with: mvn test -Dtest=StartExample
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public final App app = new App();
    /**
     * Counts the emitted events already printed. show prints only the events after it, so each
     * event appears once, under the first call after which it was seen.
     */
    private int eventsShown = 0;

    @Test
    public void run() throws Exception {
        System.out.println("MainActivity started; module created: " + app.module.getName()
                + "; Business Central stand-in on port " + app.server.getPort());
        show("addConnectionProfile", app.profile());
        show("getAllConnectionProfiles");
        show("getConnectionProfile", 1);
        show("getCompanies", 1);
        show("getPosTerminals", 1);
        show("setCurrentProfile", 1);
        show("getCurrentProfile");
        show("login", "101", "1234");
        show("getCurrentLogIn");
        show("getItems");
        show("getItemVariants");
        show("getWorksheets");
        show("getCycleCountItems");
        show("getItem", "40000");
        show("getDocumentList", "");
        show("getDocuments");
        show("insertTransInventoryLine", App.map("transactionNo", "PICK-0001", "itemNo", "40000", "variantCode", "RED", "quantity", 2.0));
        show("sendDocument", "PICK-0001");
        show("getPosTransInventoryHeader", "PICK-0001");
        System.out.println("The stand-in received: " + app.server.company("CRONUS").getJSONArray("received"));
        show("logout");
    }

    private void show(String method, Object... args) throws Exception {
        StringBuilder call = new StringBuilder(method).append("(");
        for (int i = 0; i < args.length; i++) {
            // String arguments are quoted, so login("101", "1234") prints differently from a
            // numeric argument such as getCompanies(1).
            call.append(i > 0 ? ", " : "").append(args[i] instanceof String ? "\"" + args[i] + "\"" : args[i]);
        }
        try {
            System.out.println(call + ") resolved: " + app.call(method, args));
        } catch (App.Rejected rejected) {
            System.out.println(call + ") rejected: " + rejected.code + " " + rejected.getMessage());
        }
        for (Map.Entry<String, Object> event : app.reactContext.getEmittedEvents().subList(eventsShown, app.reactContext.getEmittedEvents().size())) {
            System.out.println("  event " + event.getKey() + ": " + event.getValue());
            eventsShown++;
        }
    }
}
