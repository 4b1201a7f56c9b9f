// Stand-in for Business Central (the LS Retail OData API extension pupcove/inventorypipe/v1.0 and the
// RetailWebServices SOAP codeunit), written from the requests that the app sends and the answers that it reads.
// It serves the data file stubs/business-central/data.json on loopback, at the port it is given (0 takes a free one),
// checks Basic credentials after a 401 challenge, and records what is sent to it in its data.
package businesscentral;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class BusinessCentralServer {
    public static final String DATA_FILE = "stubs/business-central/data.json";
    private static final String API = "/api/pupcove/inventorypipe/v1.0/companies";
    private static final String SOAP_ACTION = "urn:microsoft-dynamics-schemas/codeunit/RetailWebServices:WebRequest";

    public final JSONObject data;
    private final ServerSocket serverSocket;

    public BusinessCentralServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "business-central");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    // The company's data, by the company's id (OData) or name (SOAP)
    public JSONObject company(String idOrName) throws JSONException {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            if (company.getString("id").equals(idOrName) || company.getString("name").equals(idOrName)) {
                return company.getJSONObject("data");
            }
        }
        return null;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException | RuntimeException | JSONException e) {
                // a broken connection or request ends only that request
            }
        }
    }

    private synchronized void handle(InputStream in, OutputStream out) throws IOException, JSONException {
        // The request line is read here: under Robolectric the client sends query strings with raw spaces
        String requestLine = readLine(in);
        String method = requestLine.substring(0, requestLine.indexOf(' '));
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(" HTTP/"));
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; ) {
            read += Math.max(0, in.read(body, read, body.length - read));
        }

        JSONObject user = data.getJSONObject("webServiceUser");
        String credentials = user.getString("username") + ":" + user.getString("password");
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(headers.get("authorization"))) {
            respond(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"Business Central\"\r\n", "text/plain", "Unauthorized");
            return;
        }

        String path = URLDecoder.decode(target.split("\\?")[0], "UTF-8");
        String query = target.contains("?") ? URLDecoder.decode(target.substring(target.indexOf('?') + 1), "UTF-8") : "";
        String prefix = "/" + data.getString("serviceInstance");
        String soapPath = "/Codeunit/RetailWebServices";
        if (method.equals("POST") && path.startsWith(prefix + "/WS/") && path.endsWith(soapPath)
                && SOAP_ACTION.equals(headers.get("soapaction"))) {
            JSONObject company = company(path.substring((prefix + "/WS/").length(), path.length() - soapPath.length()));
            if (company != null) {
                respond(out, "200 OK", "", "text/xml; charset=utf-8", soap(company, new String(body, StandardCharsets.UTF_8)));
                return;
            }
        }
        if (path.equals(prefix + API) && method.equals("GET")) {
            JSONArray companies = new JSONArray();
            for (int i = 0; i < data.getJSONArray("companies").length(); i++) {
                JSONObject company = new JSONObject(data.getJSONArray("companies").getJSONObject(i).toString());
                company.remove("data");
                companies.put(company);
            }
            // The list holds only value, without the @odata.context that Business Central's OData
            // responses carry.
            respond(out, "200 OK", "", "application/json", new JSONObject().put("value", companies).toString());
            return;
        }
        if (path.startsWith(prefix + API + "(") && path.contains(")/")) {
            JSONObject company = company(path.substring((prefix + API + "(").length(), path.indexOf(")/")));
            String entity = path.substring(path.indexOf(")/") + 2);
            if (company != null && entity.equals("staffLogon") && method.equals("POST")) {
                respond(out, "200 OK", "", "application/json",
                        staffLogon(company, new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
                return;
            }
            if (company != null && company.has(entity) && method.equals("GET")) {
                JSONArray value = new JSONArray();
                JSONArray records = company.getJSONArray(entity);
                for (int i = 0; i < records.length(); i++) {
                    // Only a query that starts with $filter= is applied. $top, $select, $orderby
                    // and other options, which OData honours, are ignored here, and a $filter
                    // placed after another option returns every record.
                    if (matches(records.getJSONObject(i), query.startsWith("$filter=") ? query.substring(8) : "")) {
                        value.put(records.getJSONObject(i));
                    }
                }
                respond(out, "200 OK", "", "application/json", new JSONObject().put("value", value).toString());
                return;
            }
        }
        // OData errors from the real API carry a code beside the message, but this body has only
        // the message.
        respond(out, "404 Not Found", "", "application/json",
                new JSONObject().put("error", new JSONObject().put("message", "No resource at " + path)).toString());
    }

    private JSONObject staffLogon(JSONObject company, JSONObject request) throws JSONException {
        JSONObject response = new JSONObject().put("staffId", request.optString("staffId")).put("success", false)
                .put("nameOnReceipt", "").put("firstName", "").put("lastName", "");
        JSONObject staff = find(company.getJSONArray("staff"), "id", request.optString("staffId"));
        if (staff == null) {
            return response.put("responseMessage", "Staff " + request.optString("staffId") + " does not exist");
        }
        if (!staff.getString("storeNo").equals(request.optString("storeNo"))) {
            return response.put("responseMessage", "Staff " + staff.getString("id") + " may not log on in store " + request.optString("storeNo"));
        }
        if (!staff.getString("password").equals(request.optString("password"))) {
            return response.put("responseMessage", "Wrong password for staff " + staff.getString("id"));
        }
        return response.put("success", true).put("responseMessage", "")
                .put("nameOnReceipt", staff.getString("nameOnReceipt"))
                .put("firstName", staff.getString("firstName"))
                .put("lastName", staff.getString("lastName"));
    }

    // Applies an OData $filter of clauses joined by "and": field eq|ne|lt|le|gt|ge literal
    private static boolean matches(JSONObject record, String filter) throws JSONException {
        if (filter.isEmpty()) {
            return true;
        }
        // OData $filter also allows or, not, parentheses and functions such as startswith. Here a
        // clause in those forms is misread, and one with fewer than three words throws, closing
        // the connection without a reply.
        for (String clause : filter.split(" and ")) {
            String[] parts = clause.trim().split(" ", 3);
            String literal = parts[2].trim();
            Object value = record.opt(parts[0]);
            int compared;
            if (literal.startsWith("'")) {
                compared = String.valueOf(value).compareTo(literal.substring(1, literal.length() - 1).replace("''", "'"));
            } else if (value instanceof Boolean) {
                compared = value.equals(Boolean.valueOf(literal)) ? 0 : 1;
            } else if (value instanceof Number) {
                compared = Double.compare(((Number) value).doubleValue(), Double.parseDouble(literal));
            } else {
                compared = String.valueOf(value).compareTo(literal);
            }
            boolean kept;
            switch (parts[1]) {
                case "eq": kept = compared == 0; break;
                case "ne": kept = compared != 0; break;
                case "lt": kept = compared < 0; break;
                case "le": kept = compared <= 0; break;
                case "gt": kept = compared > 0; break;
                case "ge": kept = compared >= 0; break;
                default: throw new IllegalArgumentException("Unknown operator in $filter: " + clause);
            }
            if (!kept) {
                return false;
            }
        }
        return true;
    }

    private String soap(JSONObject company, String envelope) throws JSONException {
        Element request = (Element) parse(text(parse(envelope).getDocumentElement(), "pxmlRequest")).getDocumentElement();
        String requestId = text(request, "Request_ID");
        StringBuilder body = new StringBuilder();
        String error;
        switch (requestId) {
            case "IM_GET_DOCUMENT_LIST":
                error = getDocumentList(company, request, body);
                break;
            case "IM_GET_DOCUMENT":
                error = getDocument(company, request, body);
                break;
            case "IM_SEND_DOCUMENT":
            case "IM_SEND_INVENTORY_TRANSACTION":
                error = receive(company, request, requestId, body);
                break;
            default:
                error = "Unknown request " + requestId;
        }
        String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Request_ID>" + requestId + "</Request_ID>"
                + "<Response_Code>" + (error == null ? "0000" : "0001") + "</Response_Code>"
                + "<Response_Text>" + (error == null ? "" : escape(error)) + "</Response_Text>"
                + "<Response_Body>" + body + "</Response_Body></Response>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Soap:Envelope xmlns:Soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<Soap:Body><WebRequest_Result xmlns=\"urn:microsoft-dynamics-schemas/codeunit/RetailWebServices\">"
                + "<pxmlResponse>" + escape(response) + "</pxmlResponse></WebRequest_Result></Soap:Body></Soap:Envelope>";
    }

    private static String getDocumentList(JSONObject company, Element request, StringBuilder body) throws JSONException {
        int transactionType = text(request, "Process_Type").equals("Pick") ? 2 : 1;
        JSONArray documents = company.getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            if (document.getInt("transactionType") != transactionType
                    || !document.getString("valueType").equals(text(request, "Value_Type"))
                    || !document.getString("storeNo").equals(text(request, "Store_No"))) {
                continue;
            }
            JSONArray lines = document.getJSONArray("lines");
            double totalQty = 0;
            double qtyLeft = 0;
            for (int j = 0; j < lines.length(); j++) {
                totalQty += lines.getJSONObject(j).getDouble("quantity");
                qtyLeft += lines.getJSONObject(j).getDouble("outstandingQty");
            }
            body.append("<POS_Trans._Inv._Header>")
                    .append(element("Transaction_No.", document.getString("transactionNo")))
                    .append(element("Transaction_Type", document.getInt("transactionType")))
                    .append(element("Document_Member", document.getString("documentMember")))
                    .append(element("Document_Member_Name", document.getString("documentMemberName")))
                    .append(element("Document_Type", document.getInt("documentType")))
                    .append(element("Document_No.", document.getString("documentNo")))
                    .append(element("P_R_Counting_Header_No", document.getString("transactionNo")))
                    .append(element("Expected_Date", document.getString("expectedDate")))
                    .append(element("No._of_Items", lines.length()))
                    .append(element("Total_Qty", totalQty))
                    .append(element("Qty_Left", qtyLeft))
                    .append("</POS_Trans._Inv._Header>");
        }
        return null;
    }

    private static String getDocument(JSONObject company, Element request, StringBuilder body) throws JSONException {
        String transactionNo = text(request, "P_R_Counting_Header_No");
        JSONObject document = find(company.getJSONArray("documents"), "transactionNo", transactionNo);
        if (document == null) {
            return "Document " + transactionNo + " does not exist";
        }
        JSONArray lines = document.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            body.append("<POS_Trans._Inv._Lines>")
                    .append(element("Transaction_No.", transactionNo))
                    .append(element("Line_No.", line.getInt("lineNo")))
                    .append(element("Store_No.", document.getString("storeNo")))
                    .append(element("Item_No.", line.getString("itemNo")))
                    .append(element("Variant_Code", line.getString("variantCode")))
                    .append(element("Item_Description", line.getString("itemDescription")))
                    .append(element("Item_Description_2", line.getString("itemDescription2")))
                    .append(element("Quantity", line.getDouble("quantity")))
                    .append(element("Outstanding_Qty.", line.getDouble("outstandingQty")))
                    .append(element("Unit_of_Measure", line.getString("unitOfMeasure")))
                    .append(element("UOM_Qty.", line.getDouble("uomQty")))
                    .append(element("Quantity__Base_", line.getDouble("quantity") * line.getDouble("uomQty")))
                    .append(element("Outstanding_Qty.__Base_", line.getDouble("outstandingQty") * line.getDouble("uomQty")))
                    .append(element("Vendor_No.", line.getString("vendorNo")))
                    .append(element("Vendor_Item_No.", line.getString("vendorItemNo")))
                    .append(element("Receive_-_Confirm_Scan", line.getBoolean("receiveConfirmScan")))
                    .append(element("Serial_No.", line.getString("serialNo")))
                    .append("</POS_Trans._Inv._Lines>");
        }
        return null;
    }

    // Checks a sent document or inventory transaction and records it; returns why it is refused, or null
    private String receive(JSONObject company, Element request, String requestId, StringBuilder body) throws JSONException {
        Element header = (Element) request.getElementsByTagName("Trans._Inventory_Header").item(0);
        String transactionNo = text(header, "Transaction_No.");
        String storeNo = text(header, "Store_No.");
        if (find(company.getJSONArray("mobilePosTerminals"), "storeNo", storeNo) == null) {
            return "Store " + storeNo + " does not exist";
        }
        JSONObject staff = find(company.getJSONArray("staff"), "id", text(header, "Staff_ID"));
        if (staff == null || !staff.getString("storeNo").equals(storeNo)) {
            return "Staff " + text(header, "Staff_ID") + " does not exist in store " + storeNo;
        }
        JSONObject document = find(company.getJSONArray("documents"), "transactionNo", transactionNo);
        if (requestId.equals("IM_SEND_DOCUMENT") && document == null) {
            return "Document " + transactionNo + " does not exist";
        }
        NodeList lines = request.getElementsByTagName("Trans._Inventory_Lines");
        JSONObject received = new JSONObject().put("requestId", requestId).put("transactionNo", transactionNo)
                .put("storeNo", storeNo).put("staffId", staff.getString("id"));
        JSONArray receivedLines = new JSONArray();
        for (int i = 0; i < lines.getLength(); i++) {
            Element line = (Element) lines.item(i);
            String itemNo = text(line, "Item_No.");
            double quantity = Double.parseDouble(text(line, "Quantity"));
            receivedLines.put(new JSONObject().put("itemNo", itemNo).put("variantCode", text(line, "Variant_Code"))
                    .put("itemDescription", text(line, "Item_Description"))
                    .put("serialNo", text(line, "Serial_No.")).put("quantity", quantity));
            if (document != null) {
                countAgainstDocument(document, itemNo, text(line, "Variant_Code"), text(line, "Serial_No."), quantity);
            } else {
                markCounted(company, storeNo, itemNo);
            }
        }
        company.getJSONArray("received").put(received.put("lines", receivedLines));
        body.append(escape(transactionNo + " accepted"));
        return null;
    }

    private static void countAgainstDocument(JSONObject document, String itemNo, String variantCode, String serialNo,
                                             double quantity) throws JSONException {
        JSONArray lines = document.getJSONArray("lines");
        for (int i = 0; i < lines.length() && quantity > 0; i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.getString("itemNo").equals(itemNo) && line.getString("variantCode").equals(variantCode)
                    && (line.getString("serialNo").isEmpty() || line.getString("serialNo").equals(serialNo))) {
                double counted = Math.min(quantity, line.getDouble("outstandingQty"));
                line.put("outstandingQty", line.getDouble("outstandingQty") - counted);
                quantity -= counted;
            }
        }
    }

    private static void markCounted(JSONObject company, String storeNo, String itemNo) throws JSONException {
        JSONArray items = company.getJSONArray("cycleCountItems");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject worksheet = find(company.getJSONArray("worksheets"), "worksheetSeqNo", item.getInt("worksheetSeqNo"));
            if (item.getString("itemNo").equals(itemNo) && worksheet != null && worksheet.getString("storeNo").equals(storeNo)) {
                item.put("counted", true);
            }
        }
    }

    public static JSONObject find(JSONArray records, String field, Object value) throws JSONException {
        for (int i = 0; i < records.length(); i++) {
            if (String.valueOf(records.getJSONObject(i).get(field)).equals(String.valueOf(value))) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read the request XML: " + e);
        }
    }

    private static String text(Element parent, String localName) {
        Node node = parent.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void respond(OutputStream out, String status, String extraHeaders, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + extraHeaders + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
