/*
 * Builds SOAP request text for a retail web service on Android, using two XmlSerializer instances.
 * The outer serializer writes Envelope, an empty Header, Body, WebRequest and an open pxmlRequest
 * into writer. The inner serializer writes a separate Request document (Request_ID plus a
 * Request_Body holding the fields) into requestWriter. Each public write method calls
 * startDocument, startRequest, adds fields, calls endRequest, then copies the inner text into
 * pxmlRequest as a CDATA section before endDocument closes the envelope. Failures return false and
 * keep the exception text in errorString. Both StringWriters are created with the instance and
 * never cleared here, so text from every write call accumulates in them.
 */
package com.talnetec;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Each public write method returns true only when every step succeeded; on false, read
 * getErrorString for the cause.
 */
public class SoapXMLWriter {

	/**
	 * Outer envelope serializer; stays null until startDocument runs, so endDocument and cdsect
	 * depend on that call happening first.
	 */
	XmlSerializer serializer = null;
	/**
	 * Inner request serializer; null until startRequest, so calling addRequestField before
	 * startRequest throws NullPointerException.
	 */
	XmlSerializer requestSerializer = null;
	/**
	 * Holds the inner Request XML; its full text is later embedded in the envelope, so it must be
	 * flushed by endRequest before it is read.
	 */
	StringWriter requestWriter = new StringWriter();
	StringWriter writer = new StringWriter();
	/**
	 * Set to the toString of the last caught IOException; a later successful call does not clear
	 * it.
	 */
	String errorString;

	/**
	 * Leaves Envelope, Body, WebRequest and pxmlRequest open; endDocument must close them in
	 * reverse order or the serializer rejects the mismatched end tags.
	 */
	private boolean startDocument() {
		// Initialize SOAP XML envelope
		serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			// The second argument true makes the declaration carry standalone="yes".
			serializer.startDocument("UTF-8", true);
			
			// Standard prefixes:
			serializer.setPrefix("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
			// Prefixes are bound before the first startTag so both namespace declarations land on
			// the Envelope element rather than being generated on inner tags.
			serializer.setPrefix("ret", "urn:microsoft-dynamics-schemas/codeunit/RetailWebServices");
			
			// Envelope :
			serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
			
			// Header :
			serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
			// Header is written empty; the service request carries no header content.
			serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
			
			// Body:
			serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
			
			// WebRequest:
			serializer.startTag("urn:microsoft-dynamics-schemas/codeunit/RetailWebServices", "WebRequest");
			
			// pXMLRequest: 
			serializer.startTag("urn:microsoft-dynamics-schemas/codeunit/RetailWebServices", "pxmlRequest");
			
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Request_Body is left open on success so that addRequestField calls nest inside it until
	 * endRequest closes it.
	 */
	private boolean startRequest(String request_id) {
		// Start inside Request tag
		try {
			requestSerializer = Xml.newSerializer();
			requestSerializer.setOutput(requestWriter);
			// Because this starts a full document, the inner text begins with its own XML
			// declaration, which is carried into the CDATA section as plain text.
			requestSerializer.startDocument("UTF-8", true);
	        requestSerializer.startTag(null, "Request");
	        
	        requestSerializer.startTag(null, "Request_ID");
	        requestSerializer.text(request_id);
	        requestSerializer.endTag(null, "Request_ID");
	        
	        requestSerializer.startTag(null, "Request_Body");
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
	    return true;
	}
	
	/**
	 * Must run before requestWriter.toString() is read; the flush pushes any buffered serializer
	 * output into the StringWriter.
	 */
	private boolean endRequest() {
		// End request tag
		try {
			requestSerializer.endTag(null, "Request_Body");
			requestSerializer.endTag(null, "Request");
			requestSerializer.endDocument();
			requestSerializer.flush();
			
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
	    
	    return true;
	}
	
	
	/**
	 * Besides closing the open elements, writes an empty pxmlResponse sibling after pxmlRequest
	 * inside WebRequest.
	 */
	private boolean endDocument() {
		// Finish SOAP XML
		try {
			serializer.endTag("urn:microsoft-dynamics-schemas/codeunit/RetailWebServices", "pxmlRequest");
			serializer.startTag("urn:microsoft-dynamics-schemas/codeunit/RetailWebServices", "pxmlResponse");
			serializer.endTag("urn:microsoft-dynamics-schemas/codeunit/RetailWebServices", "pxmlResponse");
			
			serializer.endTag("urn:microsoft-dynamics-schemas/codeunit/RetailWebServices", "WebRequest");
			
			serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
			serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
			// endDocument followed by flush makes writer hold the complete envelope for
			// getDocument.
			serializer.endDocument();
			serializer.flush();
			
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
		return true;
	}
	
	public String getErrorString() {
		return errorString;
	}
	
	/**
	 * Precondition: startRequest has succeeded and Request_Body is still open. A null value throws
	 * NullPointerException inside xmlEscape; only IOException is caught, so that exception reaches
	 * the caller.
	 */
	public boolean addRequestField(String name, String value) {
		// Add field
		try {
			requestSerializer.startTag(null, name);
			// xmlEscape removes the markup characters outright instead of turning them into
			// entities. For example, "Tom & Jerry's" becomes "Tom  Jerrys", with two spaces where
			// the ampersand was.
			requestSerializer.text(xmlEscape(value));
			requestSerializer.endTag(null, name);
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		return true;
	}

	/**
	 * Runs as a fixed chain of replacements, each one applied to the result of the previous one.
	 * The quote, apostrophe, ampersand and angle brackets are deleted. The listed accented letters
	 * become plain ASCII letters or letter pairs, so "Þór" becomes "THor". Any character not
	 * listed passes through unchanged.
	 */
	private String xmlEscape(String inputString) {
		// Strip XML-special characters and transliterate accented letters
		String outputString = inputString;
		outputString = outputString.replace("'", "");
		outputString = outputString.replace("\"", "");
		outputString = outputString.replace("&", "");
		outputString = outputString.replace("<", "");
		outputString = outputString.replace(">", "");
		
    	outputString = outputString.replace("á", "a");
    	outputString = outputString.replace("ð", "d");
    	outputString = outputString.replace("é", "e");
    	outputString = outputString.replace("í", "i");
    	outputString = outputString.replace("ó", "o");
    	outputString = outputString.replace("ú", "u");
    	outputString = outputString.replace("ý", "y");
    	outputString = outputString.replace("þ", "th");
    	outputString = outputString.replace("æ", "ae");
    	outputString = outputString.replace("ö", "o");
    	outputString = outputString.replace("Á", "A");
    	outputString = outputString.replace("Ð", "D");
    	outputString = outputString.replace("É", "E");
    	outputString = outputString.replace("Í", "I");
    	outputString = outputString.replace("Ó", "O");
    	outputString = outputString.replace("Ú", "U");
    	outputString = outputString.replace("Ý", "Y");
    	outputString = outputString.replace("Þ", "TH");
    	outputString = outputString.replace("Æ", "AE");
    	outputString = outputString.replace("Ö", "O");
    	
    	outputString = outputString.replace("à", "a");
    	outputString = outputString.replace("À", "A");
    	outputString = outputString.replace("ò", "o");
    	outputString = outputString.replace("Ò", "O");
    	outputString = outputString.replace("ù", "u");
    	outputString = outputString.replace("Ù", "U");
    	outputString = outputString.replace("è", "e");
    	outputString = outputString.replace("È", "E");
    	outputString = outputString.replace("đ", "d");
    	// replaceAll treats each bracketed set as a regex character class, so any one listed
    	// character is replaced with the single letter. Some characters here already matched a
    	// literal replace above, and those repeats have no further effect.
    	outputString = outputString.replaceAll("[\\xE8\\xEA\\xEB\\u0119\\u0117\\u0113]", "e"); // e with accents
    	outputString = outputString.replaceAll("[\\xC8\\xCA\\xCB\\u0118\\u0116\\u0112]", "E");
    	outputString = outputString.replaceAll("[\\xFF]", "y"); // y with diaeresis
    	outputString = outputString.replaceAll("[\\u0178]", "Y");
    	outputString = outputString.replaceAll("[\\xFB\\xFC\\xF9\\u016B]", "u"); // u with accents
    	outputString = outputString.replaceAll("[\\xDB\\xDC\\xD9\\u016A]", "U");
    	outputString = outputString.replaceAll("[\\xEE\\xEF\\xEC\\u012F\\u012B]", "i"); // i with accents
    	outputString = outputString.replaceAll("[\\xCE\\xCF\\xCC\\u012E\\u012A]", "I");
    	outputString = outputString.replaceAll("[\\xF4\\xF2\\xF5\\xF8\\u014D]", "o"); // o with accents
    	outputString = outputString.replaceAll("[\\xD8\\u014C\\xD4\\xD2\\xD5]", "O");
    	outputString = outputString.replaceAll("[\\xE0\\xE2\\xE4\\xE3\\xE5\\u0101]", "a"); // a with accents
    	outputString = outputString.replaceAll("[\\xC0\\xC2\\xC4\\xC3\\xC5\\u0100]", "A");
    	// A one-character class is used for each ligature, which is then expanded to two letters.
    	outputString = outputString.replaceAll("[\\u0153]", "oe"); // oe ligature
    	outputString = outputString.replaceAll("[\\u0152]", "OE");
    	
    	
    	// The no-break space becomes an ordinary space, so the string keeps its length at that
    	// point instead of losing a character.
    	outputString = outputString.replace('\u00A0',' ');
    	
		return outputString;
	}

	/**
	 * The text is only a complete envelope after a write method returned true; after a false
	 * return it may hold a partly written envelope.
	 */
	public String getDocument() {
		return writer.toString();
	}
	
	/**
	 * Request ID IM_GET_DOCUMENT with two fields: the terminal number from the connection profile
	 * and the given counting header number.
	 */
	public boolean writeGetDocument(ConnectionProfileTable cp, String prCountingHeaderNo) {
		if (!startDocument())
			return false;

		// An early false return here or below leaves the outer serializer mid-envelope with no end
		// tags written.
		if (!startRequest("IM_GET_DOCUMENT"))
			return false;
		
		try {
			if (!addRequestField("HHT_ID", cp.posTerminalNo))
				return false;
			if (!addRequestField("P_R_Counting_Header_No", prCountingHeaderNo))
				return false;
			
			if (!endRequest())
			   	return false;
		
			// Placed after endRequest so the inner text is flushed, and before endDocument so the
			// CDATA lands inside the still-open pxmlRequest element.
			serializer.cdsect(requestWriter.toString());
		
			if (!endDocument())
				return false;
		
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Request ID IM_GET_DOCUMENT_LIST; fields are written in this fixed order, and the
	 * empty-string fields produce empty elements rather than being omitted.
	 */
	public boolean writeGetDocumentList(ConnectionProfileTable cp, String processType, String valueType) {
		if (!startDocument())
			return false;

		if (!startRequest("IM_GET_DOCUMENT_LIST"))
			return false;
		
		try {
			if (!addRequestField("HHT_ID", cp.posTerminalNo))
				return false;
			if (!addRequestField("Value_Type", valueType))
				return false;
			// Value is always sent empty; only Value_Type comes from the caller.
			if (!addRequestField("Value", ""))
				return false;
			if (!addRequestField("Process_Type", processType))
				return false;
			if (!addRequestField("Store_No", cp.storeNo))
				return false;
			if (!addRequestField("Location_No", ""))
				return false;
			if (!addRequestField("Document_Type", ""))
				return false;
			
			if (!endRequest())
			   	return false;
		
			serializer.cdsect(requestWriter.toString());
		
			if (!endDocument())
				return false;
		
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds IM_SEND_DOCUMENT from a POS header, its lines, the connection profile (store and
	 * terminal) and the logged-in user (staff ID). Header date and time come from the device clock
	 * at call time, not from the header record.
	 */
	public boolean writeSendDocument(POSTransInventoryHeaderTable header, List<TransInventoryLineTable> lines, ConnectionProfileTable cp, CurrentLogInTable cu) {
		if (!startDocument())
			return false;

		if (!startRequest("IM_SEND_DOCUMENT"))
			return false;
		
		try {
			
			// Update_Action is written directly in Request_Body, as a sibling before the header
			// element, not inside it.
			addRequestField("Update_Action", "Add");
			// This element is opened by hand, so its matching endTag must stay paired with it if
			// fields are added or removed in between.
			requestSerializer.startTag(null, "Trans._Inventory_Header");
			
			if (!addRequestField("Transaction_No.", header.transactionNo))
				return false;
			if (!addRequestField("Receipt_No.", ""))
				return false;
			if (!addRequestField("Transaction_Type", String.valueOf(header.transactionType)))
				return false;
			if (!addRequestField("Store_No.", cp.storeNo))
				return false;
			if (!addRequestField("POS_Terminal_No.", cp.posTerminalNo))
				return false;
			if (!addRequestField("Staff_ID", cu.userId))
				return false;
			// Date and Time each call new Date() separately, so near a second or day boundary the
			// two values can come from different instants.
			if (!addRequestField("Date", Misc.getDateString(new Date().getTime())))
				return false;
			if (!addRequestField("Time", Misc.getTimeString(new Date().getTime())))
				return false;
			if (!addRequestField("Shift_No.", ""))
				return false;
			if (!addRequestField("Shift_Date", ""))
				return false;
			if (!addRequestField("Entry_Status", "0"))
				return false;
			if (!addRequestField("Start_Process", ""))
				return false;
			if (!addRequestField("End_Process", ""))
				return false;
			if (!addRequestField("Mask_No", "0"))
				return false;
			if (!addRequestField("Mask_Description", ""))
				return false;
			if (!addRequestField("Mask_Type", "0"))
				return false;
			if (!addRequestField("Document_Member", header.documentMember))
				return false;
			if (!addRequestField("Document_Member_Name", header.documentMemberName))
				return false;
			if (!addRequestField("Document_Type", String.valueOf(header.documentType)))
				return false;
			if (!addRequestField("Document_No.", header.documentNo))
				return false;
			if (!addRequestField("Document_Function", "0"))
				return false;
			if (!addRequestField("Replicated", "1"))
				return false;
			if (!addRequestField("Replication_Counter", "10"))
				return false;
			if (!addRequestField("Expected_Date", Misc.getDateString(header.expectedDate)))
				return false;
			// The counting header number field is filled from the header's transactionNo.
			if (!addRequestField("P_R_Counting_Header_No", header.transactionNo))
				return false;
			requestSerializer.endTag(null, "Trans._Inventory_Header");
			
			
			// Writes one Trans._Inventory_Lines element per list entry, in list order; an empty
			// list sends the header alone.
			for (int i = 0; i<lines.size(); i++){
				requestSerializer.startTag(null, "Trans._Inventory_Lines");
				if (!addRequestField("Transaction_No.", lines.get(i).transactionNo))
					return false;
				if (!addRequestField("Line_No.", String.valueOf(lines.get(i).lineNo)))
					return false;
				if (!addRequestField("Receipt_No.", lines.get(i).receiptNo))
					return false;
				if (!addRequestField("Store_No.", lines.get(i).storeNo))
					return false;
				if (!addRequestField("POS_Terminal_No.", lines.get(i).posTerminalNo))
					return false;
				if (!addRequestField("Staff_ID", lines.get(i).staffId))
					return false;
				if (!addRequestField("Date", Misc.getDateString(lines.get(i).date)))
					return false;
				if (!addRequestField("Time", Misc.getTimeString(lines.get(i).date)))
					return false;
				if (!addRequestField("Item_No.", lines.get(i).itemNo))
					return false;
				if (!addRequestField("Variant_Code", lines.get(i).variantCode))
					return false;
				if (!addRequestField("Barcode_No.", lines.get(i).barcodeNo))
					return false;
				if (!addRequestField("Item_Description", lines.get(i).itemDescription))
					return false;
				if (!addRequestField("Item_Description_2", lines.get(i).itemDescription2))
					return false;
				if (!addRequestField("Quantity", String.valueOf(lines.get(i).quantity)))
					return false;
				if (!addRequestField("Unit_of_Measure", lines.get(i).unitOfMeasure))
					return false;
				if (!addRequestField("UOM_Qty", String.valueOf(lines.get(i).unitOfMeasureQty)))
					return false;
				if (!addRequestField("Area", lines.get(i).area))
					return false;
				if (!addRequestField("Serial_No.", lines.get(i).serialNo))
					return false;
				if (!addRequestField("Lot_No.", lines.get(i).lotNo))
					return false;
				// A non-positive expirationDate is sent as an empty element instead of being
				// formatted as a date.
				if (!addRequestField("Expiration_Date", (lines.get(i).expirationDate>0) ? Misc.getDateString(lines.get(i).expirationDate) : ""))
					return false;
				if (!addRequestField("Item_Number_Scanned", String.valueOf(lines.get(i).itemNumberScanned)))
					return false;
				if (!addRequestField("Keyboard_Item_Entry", String.valueOf(lines.get(i).keyboardItemEntry)))
					return false;
				if (!addRequestField("Replication_Counter", String.valueOf(lines.get(i).replicationCounter)))
					return false;
				if (!addRequestField("Outstanding_Qty.", "0"))
					return false;
				if (!addRequestField("Outstanding_Qty.__Base_", "0"))
					return false;
				// Quantity__Base_ repeats the line quantity, and UOM_Qty. below repeats
				// unitOfMeasureQty under a second element name; the outstanding quantities are
				// always sent as zero.
				if (!addRequestField("Quantity__Base_", String.valueOf(lines.get(i).quantity)))
					return false;
				if (!addRequestField("Reason_Code", ""))
					return false;
				if (!addRequestField("Return_Record", "false"))
					return false;
				if (!addRequestField("UOM_Qty.", String.valueOf(lines.get(i).unitOfMeasureQty)))
					return false;
				if (!addRequestField("Vendor_No.", ""))
					return false;
				if (!addRequestField("Vendor_Item_No.", ""))
					return false;
				requestSerializer.endTag(null, "Trans._Inventory_Lines");
			}
			if (!endRequest())
			   	return false;
			// Logs the inner request body at info level before it is embedded, so the full field
			// values appear in the device log.
			Log.i("sendDocumentRequestBody",requestWriter.toString());
			
			serializer.cdsect(requestWriter.toString());
			
			if (!endDocument())
				return false;
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
		return true;
	}

	/**
	 * Builds IM_SEND_INVENTORY_TRANSACTION, where every header value, including store, terminal,
	 * staff, date and shift, comes from the header record rather than from a connection profile or
	 * login.
	 */
	public boolean writeInventoryTransaction(TransInventoryHeaderTable header,
			List<TransInventoryLineTable> lines) {
		if (!startDocument())
			return false;

		if (!startRequest("IM_SEND_INVENTORY_TRANSACTION"))
			return false;
		
		try {
			
			addRequestField("Update_Action", "Add");
			requestSerializer.startTag(null, "Trans._Inventory_Header");
			
			if (!addRequestField("Transaction_No.", header.transactionNo))
				return false;
			if (!addRequestField("Receipt_No.", header.receiptNo))
				return false;
			if (!addRequestField("Transaction_Type", String.valueOf(header.transactionType)))
				return false;
			if (!addRequestField("Store_No.", header.storeNo))
				return false;
			if (!addRequestField("POS_Terminal_No.", header.posTerminalNo))
				return false;
			if (!addRequestField("Staff_ID", header.staffId))
				return false;
			if (!addRequestField("Date", Misc.getDateString(header.date)))
				return false;
			if (!addRequestField("Time", Misc.getTimeString(header.date)))
				return false;
			if (!addRequestField("Shift_No.", header.shiftNo))
				return false;
			// Timestamps of zero or below are treated as unset and sent as empty; otherwise only
			// the date part is formatted.
			if (!addRequestField("Shift_Date", (header.shiftDate > 0) ? Misc.getDateString(header.shiftDate) : ""))
				return false;
			if (!addRequestField("Entry_Status", String.valueOf(header.entryStatus)))
				return false;
			// Start_Process and End_Process go through getDateString alone, so no time of day is
			// sent for them.
			if (!addRequestField("Start_Process", (header.startProcess > 0) ? Misc.getDateString(header.startProcess) : ""))
				return false;
			if (!addRequestField("End_Process", (header.endProcess > 0) ? Misc.getDateString(header.endProcess) : ""))
				return false;
			if (!addRequestField("Mask_No", String.valueOf(header.maskNo)))
				return false;
			if (!addRequestField("Mask_Description", header.maskDescription))
				return false;
			if (!addRequestField("Mask_Type", String.valueOf(header.maskType)))
				return false;
			if (!addRequestField("Document_Member", header.documentMember))
				return false;
			if (!addRequestField("Document_Type", String.valueOf(header.documentType)))
				return false;
			if (!addRequestField("Document_No.", header.documentNo))
				return false;
			if (!addRequestField("Document_Function", String.valueOf(header.documentFunction)))
				return false;
			if (!addRequestField("Replicated", String.valueOf(header.replicated)))
				return false;
			if (!addRequestField("Replication_Counter", String.valueOf(header.replicationCounter)))
				return false;
			requestSerializer.endTag(null, "Trans._Inventory_Header");
			
			
			// The line elements carry fewer fields than in writeSendDocument: they end at
			// Replication_Counter, without the outstanding, base quantity, reason, return or
			// vendor fields.
			for (int i = 0; i<lines.size(); i++){
				requestSerializer.startTag(null, "Trans._Inventory_Lines");
				if (!addRequestField("Transaction_No.", lines.get(i).transactionNo))
					return false;
				if (!addRequestField("Line_No.", String.valueOf(lines.get(i).lineNo)))
					return false;
				if (!addRequestField("Receipt_No.", lines.get(i).receiptNo))
					return false;
				if (!addRequestField("Store_No.", lines.get(i).storeNo))
					return false;
				if (!addRequestField("POS_Terminal_No.", lines.get(i).posTerminalNo))
					return false;
				if (!addRequestField("Staff_ID", lines.get(i).staffId))
					return false;
				if (!addRequestField("Date", Misc.getDateString(lines.get(i).date)))
					return false;
				if (!addRequestField("Time", Misc.getTimeString(lines.get(i).date)))
					return false;
				if (!addRequestField("Item_No.", lines.get(i).itemNo))
					return false;
				if (!addRequestField("Variant_Code", lines.get(i).variantCode))
					return false;
				if (!addRequestField("Barcode_No.", lines.get(i).barcodeNo))
					return false;
				if (!addRequestField("Item_Description", lines.get(i).itemDescription))
					return false;
				if (!addRequestField("Item_Description_2", lines.get(i).itemDescription2))
					return false;
				if (!addRequestField("Quantity", String.valueOf(lines.get(i).quantity)))
					return false;
				if (!addRequestField("Unit_of_Measure", lines.get(i).unitOfMeasure))
					return false;
				if (!addRequestField("UOM_Qty", String.valueOf(lines.get(i).unitOfMeasureQty)))
					return false;
				if (!addRequestField("Area", lines.get(i).area))
					return false;
				if (!addRequestField("Serial_No.", lines.get(i).serialNo))
					return false;
				if (!addRequestField("Lot_No.", lines.get(i).lotNo))
					return false;
				if (!addRequestField("Expiration_Date", (lines.get(i).expirationDate>0) ? Misc.getDateString(lines.get(i).expirationDate) : ""))
					return false;
				if (!addRequestField("Item_Number_Scanned", String.valueOf(lines.get(i).itemNumberScanned)))
					return false;
				if (!addRequestField("Keyboard_Item_Entry", String.valueOf(lines.get(i).keyboardItemEntry)))
					return false;
				if (!addRequestField("Replication_Counter", String.valueOf(lines.get(i).replicationCounter)))
					return false;
				requestSerializer.endTag(null, "Trans._Inventory_Lines");
			}
			if (!endRequest())
			   	return false;
		
			// Same ordering rule as the other write methods: after endRequest has flushed the
			// inner text, and before endDocument closes pxmlRequest.
			serializer.cdsect(requestWriter.toString());
		
			if (!endDocument())
				return false;
		} catch (IOException e) {
			errorString = e.toString();
			return false;
		}
		
		return true;
	}
	
}
