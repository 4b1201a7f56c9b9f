/*
 * Parses a SOAP envelope answer, pulls out the XML document carried as text in its pxmlResponse
 * element, and reads that inner document according to a request type. readTransInventoryResponse
 * must be called first. It feeds readResponseBody, which builds two parsers over the inner text.
 * One is consumed by readGetDocumentList or readSendInventoryTransaction. The other is left unread
 * for getXmlResponseBody. readGetDocumentList writes one inventory header record per header
 * element through the database handle. readSendInventoryTransaction only fills the code, text and
 * body fields that toWritableMap exports.
 */
package com.talnetec;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapXMLReader {
  /**
   * Read only once, by initParser; a second readTransInventoryResponse call would parse an already
   * consumed stream.
   */
  private InputStream xmlStream;
  private XmlPullParser parser;

  private DatabaseHelperClass helperClass;
  /**
   * These three fields stay null until a reader meets the matching element; readGetDocumentList
   * fills only responseCode.
   */
  private String responseCode;
  private String responseText;
  private String responseBody;
  private InputStream responseXmlStream;
  private XmlPullParser responseParser;
  /**
   * Second parser over the same inner text, left at its start so the caller can walk it
   * independently of responseParser.
   */
  private XmlPullParser xmlResponseBody;
  public String response;
  public String errorString;

  public SoapXMLReader(InputStream xmlStream, DatabaseHelperClass helperClass) {
    this.xmlStream = xmlStream;
    this.helperClass = helperClass;
  }

  private boolean initParser() {
    try {
      XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
      this.parser = xmlFactoryObject.newPullParser();
      this.parser.setInput(this.xmlStream, null);
      return true;
    } catch (XmlPullParserException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  /**
   * Returns as soon as the first pxmlResponse element is reached; the result is whatever
   * readResponseBody returns for that element's text.
   */
  public boolean readTransInventoryResponse(String responseType) {
    int event;
    String name;
    if (!this.initParser()) {
      return false;
    } else {
      try {
        event = this.parser.getEventType();

        while(event != XmlPullParser.END_DOCUMENT) {
          try {
            name = this.parser.getName();
            // The actual response is an XML document carried as text inside pxmlResponse
            if (event == XmlPullParser.START_TAG && name.equals("pxmlResponse")) {
              return readResponseBody(this.parser.nextText(), responseType);
            }

            event = this.parser.next();
          } catch (IOException e) {
            this.errorString = e.toString();
            return false;
          }
        }

        // No pxmlResponse element was found: this is reported as a failure with an empty
        // errorString.
        this.errorString = "";
        return false;
      } catch (XmlPullParserException e) {
        this.errorString = e.toString();
        return false;
      }
    }
  }

  /**
   * Requires response and responseXmlStream to be set first, as readResponseBody does; both
   * parsers read separate byte streams built from the same text.
   */
  private boolean initResponseParser() {
    try {
      XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
      this.responseParser = xmlFactoryObject.newPullParser();
      this.responseParser.setInput(this.responseXmlStream, null);
      this.xmlResponseBody = xmlFactoryObject.newPullParser();
      this.xmlResponseBody.setInput(new ByteArrayInputStream(this.response.getBytes()), null);
      return true;
    } catch (XmlPullParserException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  /**
   * Fields that were never matched are put as null values under their keys.
   */
  public WritableMap toWritableMap() {
    WritableMap responseMap = new WritableNativeMap();
    responseMap.putString("responseCode", this.responseCode);
    responseMap.putString("responseText", this.responseText);
    responseMap.putString("responseBody", this.responseBody);
    return responseMap;
  }

  public XmlPullParser getXmlResponseBody() {
    return this.xmlResponseBody;
  }

  /**
   * body.getBytes uses the platform default charset. IM_GET_DOCUMENT returns false without setting
   * errorString, and unknown types are reported by name.
   */
  public boolean readResponseBody(String body, String responseType) {
    this.response = body;
    this.responseXmlStream = new ByteArrayInputStream(body.getBytes());
    if (!this.initResponseParser()) {
      return false;
    } else {
      switch(responseType) {
        case "IM_GET_DOCUMENT_LIST":
          return this.readGetDocumentList();
        case "IM_SEND_DOCUMENT":
        case "IM_SEND_INVENTORY_TRANSACTION":
          return this.readSendInventoryTransaction();
        case "IM_GET_DOCUMENT":
          return false;
        default:
          this.errorString = "No read method exists in SoapXMLReader for " + responseType;
          return false;
      }
    }
  }

  /**
   * Fields are assigned only while a header object is open, that is, between the start and end
   * tags of one header element; matching tags elsewhere are ignored. Zero headers still return
   * true.
   */
  public boolean readGetDocumentList() {
    try {
      int event = this.responseParser.getEventType();
      POSTransInventoryHeaderTable inventoryHeader = null;

      while(event != XmlPullParser.END_DOCUMENT) {
        try {
          String name = this.responseParser.getName();
          switch(event) {
            case XmlPullParser.START_TAG:
              if (name.equals("Response_Code")) {
                // Response_Code is captured wherever it appears, inside or outside a header.
                this.responseCode = this.responseParser.nextText();
              }

              if (name.equals("POS_Trans._Inv._Header")) {
                // Each header element starts a new record object tied to the database handle from
                // helperClass.
                inventoryHeader = new POSTransInventoryHeaderTable(this.helperClass.getdb());
              }

              if (inventoryHeader != null) {
                switch(name) {
                  case "Transaction_No.":
                    inventoryHeader.transactionNo = this.responseParser.nextText();
                    break;
                  case "Transaction_Type":
                    // A non-numeric value throws NumberFormatException, which is not caught by
                    // this method's IOException or XmlPullParserException handlers.
                    inventoryHeader.transactionType = Integer.parseInt(this.responseParser.nextText());
                    break;
                  case "Document_Member":
                    inventoryHeader.documentMember = this.responseParser.nextText();
                    break;
                  case "Document_Member_Name":
                    inventoryHeader.documentMemberName = this.responseParser.nextText();
                    break;
                  case "Document_Type":
                    inventoryHeader.documentType = Integer.parseInt(this.responseParser.nextText());
                    break;
                  case "Document_No.":
                    inventoryHeader.documentNo = this.responseParser.nextText();
                    break;
                  case "P_R_Counting_Header_No":
                    inventoryHeader.prCountingHeader = this.responseParser.nextText();
                    break;
                  case "Expected_Date":
                    try {
                      // The text is parsed as year-month-day at midnight in the device's default
                      // time zone and stored as epoch milliseconds; unparseable text stores 0.
                      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                      inventoryHeader.expectedDate = dateFormat.parse(this.responseParser.nextText()).getTime();
                    } catch (ParseException e) {
                      inventoryHeader.expectedDate = 0L;
                    }
                    break;
                  case "No._of_Items":
                    inventoryHeader.noOfItems = Integer.parseInt(this.responseParser.nextText());
                    break;
                  case "Total_Qty":
                    inventoryHeader.totalQty = Double.parseDouble(this.responseParser.nextText());
                    break;
                  case "Qty_Left":
                    inventoryHeader.qtyLeft = Double.parseDouble(this.responseParser.nextText());
                }
              }
              break;
            case XmlPullParser.END_TAG:
              if (name.equals("POS_Trans._Inv._Header") && inventoryHeader != null) {
                // When get() returns true the record is updated with modify(); otherwise it is
                // inserted.
                if (inventoryHeader.get()) {
                  inventoryHeader.modify();
                } else {
                  inventoryHeader.insert();
                }
                // Clearing the object stops tags after this header from changing a record that has
                // already been saved.
                inventoryHeader = null;
              }
          }

          event = this.responseParser.next();
        } catch (IOException ex) {
          this.errorString = ex.toString();
          return false;
        }
      }

      return true;
    } catch (XmlPullParserException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  /**
   * If an element occurs more than once, the last occurrence's text is kept.
   */
  public boolean readSendInventoryTransaction() {
    try {
      int event = this.responseParser.getEventType();

      while(event != XmlPullParser.END_DOCUMENT) {
        try {
          String name = this.responseParser.getName();
          if (event == XmlPullParser.START_TAG) {
            if (name.equals("Response_Code")) {
              this.responseCode = this.responseParser.nextText();
            }

            if (name.equals("Response_Text")) {
              this.responseText = this.responseParser.nextText();
            }

            if (name.equals("Response_Body")) {
              this.responseBody = this.responseParser.nextText();
            }
          }

          event = this.responseParser.next();
        } catch (IOException ex) {
          this.errorString = ex.toString();
          return false;
        }
      }

      return true;
    } catch (XmlPullParserException e) {
      this.errorString = e.toString();
      return false;
    }
  }
}
