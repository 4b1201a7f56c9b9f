/*
 * Wraps one HTTP exchange at a time with the inventory web API described by a
 * ConnectionProfileTable. Each public call builds a URL from the profile and runs initRequest,
 * which sets global credentials, the URL and the connection. POST calls then write a body, and
 * getRequestResponse stores the raw reply in responseBody, which parseResponse and getValueArray
 * turn into responseObject and valueArray. Every helper reports failure by returning false after
 * saving the exception text in errorString; callers either pass that false on or throw
 * IllegalArgumentException carrying it. Each request overwrites these fields, so results must be
 * read before the next request on the same instance.
 */
package com.talnetec;

import android.net.Uri;
import android.util.Log;

import com.facebook.common.internal.ByteStreams;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    /**
     * Opened fresh by openConnection for each request and disconnected once its response has been
     * read or has failed.
     */
    HttpURLConnection connection;
    URL requestUrl;
    /**
     * Raw text of the most recent response body read by getRequestResponse, which parseResponse
     * turns into responseObject.
     */
    String responseBody = "";
    /**
     * Holds the text of the last caught exception; it is only overwritten, never cleared, so it is
     * meaningful only right after a helper has returned false.
     */
    String errorString = "";
    JSONObject responseObject;
    /**
     * The "value" array of the last parsed response, exposed through getValues after a boolean
     * getter returns true.
     */
    JSONArray valueArray;
    ConnectionProfileTable profile;
    DataOutputStream connectionOS;

    public Request(ConnectionProfileTable profile) {
        this.profile = profile;
    }

    /**
     * Builds a company-scoped URL: with https above zero, host h, port p, instance s, company c
     * and purpose "items", the path ends in companies(c)/items after the https scheme and h:p/s.
     * Purpose may carry its own query string, as getSerials does.
     */
    private String getApiEndpoint(String purpose) {

        String http = "http://";

        if(profile.https > 0) {
            http = "https://";
        }

        return http + profile.host +
                ":" + profile.oDataPort +
                "/" + profile.serviceInstance +
                "/api/pupcove/inventorypipe/v1.0/companies(" + profile.companyId + ")/" + purpose;

    }

    /**
     * Uses the same scheme, host, port and instance as getApiEndpoint but stops at the companies
     * collection, so it needs no company id from the profile.
     */
    private String getCompaniesEndpoint() {

        String http = "http://";

        if(profile.https > 0) {
            http = "https://";
        }

        return http + profile.host +
                ":" + profile.oDataPort +
                "/" + profile.serviceInstance +
                "/api/pupcove/inventorypipe/v1.0/companies";

    }

    /**
     * Posts the staff id, password and the profile's store number as JSON, then parses the reply.
     * Transport or JSON failures throw IllegalArgumentException, while a reply that parses but
     * reports success false is returned normally.
     */
    public StaffLogonResponse staffLogon (String staffId, String password) {

        JSONObject jsonOB = JsonWriter.writeStaffLogon(staffId, this.profile.storeNo,password);
        String jsonBodyParams = jsonOB.toString();

        if (!sendPostRequest(getApiEndpoint("staffLogon"), jsonBodyParams, "application/json"))
            throw new IllegalArgumentException(errorString);

        return processStaffLogonResponse();

    }

    private StaffLogonResponse processStaffLogonResponse () {

        if (!parseResponse())
            throw new IllegalArgumentException(errorString);

        return getStaffLogonResponseFromJSON();

    }

    public static class StaffLogonResponse {
        public String staffId = "";
        public String responseMessage = "";
        public boolean success = false;
        public String firstName = "";
        public String lastName = "";
        public String nameOnReceipt = "";
    }

    /**
     * Reads keys in the order shown and stops at the first missing or mistyped one, keeping what
     * was already set. For example, a reply without nameOnReceipt yields staffId, responseMessage
     * and success filled but empty first and last names. Requires responseObject from a prior
     * parseResponse.
     */
    public StaffLogonResponse getStaffLogonResponseFromJSON () {

        StaffLogonResponse slr = new StaffLogonResponse();

        try {

            slr.staffId = responseObject.getString("staffId");
            slr.responseMessage = responseObject.getString("responseMessage");
            slr.success = responseObject.getBoolean("success");
            slr.nameOnReceipt = responseObject.getString("nameOnReceipt");
            slr.firstName = responseObject.getString("firstName");
            slr.lastName = responseObject.getString("lastName");

        }
        catch (JSONException E) {}

        return slr;

    }

    /**
     * Returns the terminals response's "value" array as JSON text, throwing
     * IllegalArgumentException when the request, the parse or the value lookup fails.
     */
    public String getPosTerminals () {

        if (!sendGetRequest(getApiEndpoint("mobilePosTerminals")))
            throw new IllegalArgumentException(errorString);

        return processGetPosTerminalsResponse().toString();

    }

    /**
     * Works like getPosTerminals, but the returned JSON text holds only the company fields copied
     * by processGetCompaniesResponse.
     */
    public String getCompanies () {

        if (!sendGetRequest(getCompaniesEndpoint()))
            throw new IllegalArgumentException(errorString);

        return processGetCompaniesResponse().toString();

    }

    /**
     * Fetches all items; true means getValues now holds the "value" array, and false means
     * errorString holds the reason. The other boolean getters below follow the same pattern.
     */
    public boolean getItems () {
        if (sendGetRequest(getApiEndpoint("items")))
            if (this.parseResponse())
                return getValueArray();

        return false;
    }

    public boolean getCycleCountItems () {

        // The filter selects entries dated on or before today's device-local date that are not yet
        // counted; sendGetRequest joins the two parts with " and ".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = df.format(new Date());
        String[] filters = new String[]{"date le " + currentDate, "counted eq false"};
        if (sendGetRequest(getApiEndpoint("cycleCountItems"), filters))
            if (this.parseResponse())
                return getValueArray();

        return false;
    }

    public boolean getWorksheets () {
        if (sendGetRequest(getApiEndpoint("worksheets")))
            if (this.parseResponse())
                return getValueArray();

        return false;
    }

    public boolean getItemVariants () {
        if (sendGetRequest(getApiEndpoint("itemvariants")))
            if (this.parseResponse())
                return getValueArray();

        return false;
    }

    /**
     * A null location becomes the text "null" through String.valueOf, so the filter then matches
     * that literal code.
     */
    public boolean getSerials (String location) {
        // single quotes are doubled so the value stays inside the OData string literal, and it is URL-encoded
        String escapedLocation = Uri.encode(String.valueOf(location).replace("'", "''"));
        if (sendGetRequest(getApiEndpoint("serialnos?$filter=locationCode eq '" + escapedLocation + "'")))
            if (this.parseResponse())
                return getValueArray();

        return false;
    }

    public boolean getBarcodes () {
        if (sendGetRequest(getApiEndpoint("barcodes")))
            if (this.parseResponse())
                return getValueArray();

        return false;
    }

    private JSONArray processGetPosTerminalsResponse () {

        if (!parseResponse())
            throw new IllegalArgumentException(errorString);

        if (!getValueArray())
            throw new IllegalArgumentException(errorString);

        return valueArray;
    }

    /**
     * Rebuilds each company as a new object with just id, name, displayName, businessProfileId and
     * systemVersion, so any other keys from the server are dropped.
     */
    private JSONArray processGetCompaniesResponse () {

        if (!parseResponse())
            throw new IllegalArgumentException(errorString);

        if (!getValueArray())
            throw new IllegalArgumentException(errorString);

        JSONArray array = new JSONArray();
        // Entries that are not objects or lack a field are skipped by the empty catch, so the
        // result may be shorter than valueArray.
        for (int i = 0; i < valueArray.length(); i++) {
            try {
                Company company = getCompanyFromJSON(valueArray.getJSONObject(i));
                JSONObject ob = new JSONObject();
                ob.put("id", company.id);
                ob.put("name", company.name);
                ob.put("displayName", company.displayName);
                ob.put("businessProfileId", company.businessProfileId);
                ob.put("systemVersion", company.systemVersion);
                array.put(ob);
            }
            catch (JSONException E) {}
        }

        return array;
    }

    public static class POSTerminal {
        public String storeNo = "";
        public String no = "";
        public String description = "";
        public String storeName = "";

    }

    public static class Company {
        public String id = "";
        public int systemVersion = 0;
        public String name = "";
        public String displayName = "";
        public String businessProfileId = "";

    }

    // An incomplete company throws, and processGetCompaniesResponse leaves it out
    public static Company getCompanyFromJSON (JSONObject ob) throws JSONException {
        Company company = new Company();
        company.id = ob.getString("id");
        company.name = ob.getString("name");
        company.businessProfileId = ob.getString("businessProfileId");
        company.displayName = ob.getString("displayName");
        company.systemVersion = ob.getInt("systemVersion");

        return company;
    }

    /**
     * Returns the array from the last successful getValueArray, or null if none has succeeded yet
     * on this instance.
     */
    public JSONArray getValues () {
        return valueArray;
    }

    /**
     * Logs the raw body at info level before parsing; on failure responseObject keeps its previous
     * value.
     */
    private boolean parseResponse () {
        Log.i("request",responseBody);

        try {
            responseObject = new JSONObject(responseBody);

            return true;
        } catch (JSONException e) {
            errorString = e.toString();
            return false;
        }
    }

    /**
     * Requires responseObject to be set; a body without a "value" array returns false and leaves
     * valueArray unchanged.
     */
    private boolean getValueArray () {
        try {
            valueArray = responseObject.getJSONArray("value");
            return true;
        } catch (JSONException e) {
            errorString = e.toString();
            return false;
        }
    }

    /**
     * Joins the parts into one OData filter: {"a","b"} gives "$filter=a and b", because " and " is
     * added only once text follows the prefix. An empty array yields a bare "$filter=". The filter
     * text is appended as given, without URL encoding.
     */
    private boolean sendGetRequest (String endpoint, String[] filter) {
        String filterString = "$filter=";

        for (String filterPart : filter) {
            if (!filterString.equals("$filter=")) {
                filterString = filterString + " and ";
            }
            filterString = filterString + filterPart;
        }

        if (!initRequest(endpoint + "?" + filterString))
            return false;

        if (!getRequestResponse())
            return false;

        return true;
    }

    private boolean sendGetRequest (String endpoint) {

        if (!initRequest(endpoint))
            return false;

        if (!getRequestResponse())
            return false;

        return true;
    }

    /**
     * Order matters: output mode and headers must be set before getOutputStream opens the stream,
     * and the body must be written and closed before getRequestResponse reads the status.
     */
    private boolean sendPostRequest (String endpoint, String body, String contentType) {

        if (!initRequest(endpoint))
            return false;

        connection.setDoOutput(true);
        connection.setDoInput(true);
        setMethodToConnection("POST");

        connection.setRequestProperty("Content-Type", contentType);
        if (!getRequestOutputStream())
            return false;

        if (!setBodyToRequestOutputStream(body))
            return false;

        if (!getRequestResponse())
            return false;

        return true;
    }

    /**
     * Returns false with errorString set if the connection rejects the method name.
     */
    private boolean setMethodToConnection (String method) {
        try {
            connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            errorString = e.toString();
            return false;
        }
        return true;
    }

    /**
     * Encodes the body as UTF-8 and closes the stream, which ends the request body; on failure it
     * also disconnects the connection.
     */
    private boolean setBodyToRequestOutputStream (String body) {
        try {
            connectionOS.write(body.getBytes("UTF-8"));
            connectionOS.flush();
            connectionOS.close();
        } catch (IOException e) {
            errorString = e.toString();
            connection.disconnect();
            return false;
        }

        return true;
    }

    private boolean getRequestOutputStream () {
        try {
            connectionOS = new DataOutputStream(connection.getOutputStream ());
        } catch (IOException e) {
            errorString = e.toString();
            connection.disconnect();
            return false;
        }
        return true;
    }

    /**
     * getResponseCode sends the request if it has not gone yet. For an error status getInputStream
     * throws, so such replies land in the catch and return false with only the exception text, not
     * the server's body. The finally disconnects in every case.
     */
    private boolean getRequestResponse () {

        InputStream in;

        try {

            int statusCode = connection.getResponseCode();
            Log.v("request", "getting request response: " + statusCode);
            in = new BufferedInputStream(connection.getInputStream());
            responseBody = readStream(in);

        }
        catch (Exception e) {

            Log.e("request", "error getting request response: " + e.toString());
            errorString = e.toString();
            return false;

        }
        finally {
            connection.disconnect();
        }

        return true;

    }

    /**
     * Installs credentials, parses the URL and opens the connection in that order; opening does
     * not yet contact the server.
     */
    private boolean initRequest (String endpoint) {

        setRequestAuthentication();

        if (!setRequestUrl(endpoint))
            return false;

        if (!openConnection())
            return false;

        return true;

    }

    private boolean openConnection () {
        try {
            connection = (HttpURLConnection) requestUrl.openConnection();
        } catch (IOException e) {
            Log.e("request", "error at open connection");
            errorString = e.toString();
            return false;
        }
        return true;
    }

    /**
     * Authenticator.setDefault is process-wide, so each request replaces, for every
     * HttpURLConnection in the app, the credentials with this profile's username and password. The
     * password is converted only when a server asks for authentication.
     */
    private void setRequestAuthentication() {

        final String username = profile.username;
        final String password = profile.password;

        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {

                return new PasswordAuthentication(username, password.toCharArray());
            }
        });

    }

    /**
     * Also logs the full endpoint at info level; a malformed endpoint returns false.
     */
    private boolean setRequestUrl(String endpoint) {
        try {
            requestUrl = new URL(endpoint);

            Log.i("request",endpoint);
        } catch (MalformedURLException e) {
            errorString = e.toString();
            return false;
        }

        return true;

    }

    /**
     * Reads the whole stream into memory and decodes it with the platform default charset.
     */
    private String readStream(InputStream in) throws IOException {
        return new String(ByteStreams.toByteArray(in));
    }

}
