/*
 * Sends SOAP POST requests to a RetailWebServices codeunit endpoint built from a connection
 * profile, then reads and unpacks the answer. Every request goes through initRequest, which
 * installs credentials, builds the URL and opens a new connection, then sets headers and writes
 * the UTF-8 body. sendRetailWebServiceRequest then reads the whole response into responseBody and
 * passes it to SoapXMLReader. sendGetDocumentList and sendGetDocument only send, so the caller
 * must call canGetResponse afterwards. Each step records its failure in errorString and returns
 * false, so the caller checks the boolean and then reads getErrorString.
 */
package com.talnetec;

import com.facebook.common.internal.ByteStreams;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapRequest {
  /**
   * These request type keys are passed to processResponse and SoapXMLReader.readResponseBody,
   * which switch on the same literal strings, so a changed value must stay equal in both classes.
   */
  public static final String IM_GET_DOCUMENT = "IM_GET_DOCUMENT";
  public static final String IM_GET_DOCUMENT_LIST = "IM_GET_DOCUMENT_LIST";
  public static final String IM_SEND_DOCUMENT = "IM_SEND_DOCUMENT";
  public static final String IM_SEND_INVENTORY_TRANSACTION = "IM_SEND_INVENTORY_TRANSACTION";

  private URL requestUrl;
  /**
   * Replaced by openConnection on every request and shared by the later steps of that request; the
   * send and read steps disconnect it on their failure paths and after the response is read.
   */
  private HttpURLConnection connection;

  private DataOutputStream connectionOS;
  private InputStream responseStream;

  private DatabaseHelperClass helperClass;

  private ConnectionProfileTable profile;

  /**
   * Whole decoded response text from getRequestResponse; it stays "" until a sendPostRequest call
   * reads a response.
   */
  private String responseBody = "";

  private XmlPullParser xmlResponseBody;
  private WritableMap responseMap;

  /**
   * Holds the message of the most recent failing step; it is not cleared when a later call
   * succeeds.
   */
  private String errorString = "";

  /**
   * Parser over the outer SOAP envelope, used only on the canGetResponse path; xmlResponseBody and
   * xmlResponseAsText receive the inner document found inside it.
   */
  private XmlPullParser parser = null;
  public String xmlResponseAsText = "";

  public SoapRequest(ConnectionProfileTable profile, DatabaseHelperClass helperClass) {
    this.profile = profile;
    this.helperClass = helperClass;
  }

  public String getUri() {
    String http;
    if (profile.https > 0) {
      http = "https://";
    } else {
      http = "http://";
    }
    return http + profile.host + ":" + profile.soapPort + "/" + profile.serviceInstance + "/" + "WS" + "/" + profile.companyName + "/" + "Codeunit" + "/" + "RetailWebServices";
  }

  /**
   * Authenticator.setDefault is process-wide, so after this call every HttpURLConnection in the
   * app answers authentication challenges with this profile's credentials, until another default
   * is installed.
   */
  private void setRequestAuthentication() {
    final String username = profile.username;
    final String password = profile.password;

    Authenticator.setDefault(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        // password.toCharArray runs only when a challenge arrives, so a null password fails at
        // that point rather than when the authenticator is installed.
        return new PasswordAuthentication(username, password.toCharArray());
      }
    });
  }

  /**
   * Full round trip: send, read, disconnect, then parse according to requestType; the result is
   * true only if every step succeeded.
   */
  public boolean sendRetailWebServiceRequest(String body, String requestType) {
    return this.sendPostRequest(getUri(), body, "text/xml;charset=UTF-8", requestType);
  }

  public boolean sendGetDocumentList(String body) {
    return this.sendGetDocumentListRequest(getUri(), body, "text/xml;charset=UTF-8", IM_GET_DOCUMENT_LIST);
  }

  public boolean sendGetDocument(String body) {
    return this.sendGetDocumentListRequest(getUri(), body, "text/xml;charset=UTF-8", IM_GET_DOCUMENT);
  }

  /**
   * Same request setup as sendPostRequest, but it stops after the body is written and leaves the
   * connection open so that canGetResponse can read the answer.
   */
  private boolean sendGetDocumentListRequest(String uri, String body, String contentType, String requestType) {
    if (!this.initRequest(uri)) {
      return false;
    } else {
      this.connection.setDoOutput(true);
      this.connection.setDoInput(true);
      this.setMethodToConnection("POST");
      // Because compressed encodings are accepted here, every read of the response must go through
      // decompress.
      this.connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
      this.connection.setRequestProperty("SOAPAction", "urn:microsoft-dynamics-schemas/codeunit/RetailWebServices:WebRequest");
      this.connection.setRequestProperty("Content-Type", contentType);
      if (!this.getRequestOutputStream()) {
        return false;
      } else if (!this.setBodyToRequestOutputStream(body)) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Must follow sendGetDocumentList or sendGetDocument on the same instance. On success, the inner
   * document is available through getResponseBodyXml and xmlResponseAsText; the connection is
   * disconnected on each path.
   */
  public boolean canGetResponse() {
    try {
      InputStream in = new BufferedInputStream(this.decompress(this.connection.getInputStream()));
      if (this.readTransInventoryResponse(in)) {
        this.connection.disconnect();
        return true;
      } else {
        this.connection.disconnect();
        return false;
      }
    } catch (IOException e) {
      this.errorString = e.toString();
      this.connection.disconnect();
      return false;
    }
  }

  private boolean initParser(InputStream in) {
    try {
      XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
      this.parser = xmlFactoryObject.newPullParser();
      this.parser.setInput(in, null);
      return true;
    } catch (XmlPullParserException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  /**
   * xml.getBytes uses the platform default charset, and the parser is given no encoding, so it
   * detects one from the bytes.
   */
  private boolean initBodyParser(String xml) {
    try {
      this.xmlResponseAsText = xml;
      XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
      this.xmlResponseBody = xmlFactoryObject.newPullParser();
      this.xmlResponseBody.setInput(new ByteArrayInputStream(xml.getBytes()), null);
      return true;
    } catch (XmlPullParserException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  /**
   * Walks the envelope until the first pxmlResponse element and hands its text to initBodyParser;
   * everything after that element is left unread.
   */
  public boolean readTransInventoryResponse(InputStream in) {
    if (!this.initParser(in)) {
      return false;
    } else {
      try {
        int event = this.parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
          try {
            // getName is null for non-tag events, but the START_TAG test runs first, so equals is
            // only called on element names.
            String name = this.parser.getName();
            // The actual response is an XML document carried as text inside pxmlResponse
            if (event == XmlPullParser.START_TAG && name.equals("pxmlResponse")) {
              return this.initBodyParser(this.parser.nextText());
            }
            event = this.parser.next();
          } catch (IOException e) {
            this.errorString = e.toString();
            return false;
          }
        }
        // The document ended without a pxmlResponse element: the result is a failure with an empty
        // errorString.
        this.errorString = "";
        return false;
      } catch (XmlPullParserException e) {
        this.errorString = e.toString();
        return false;
      }
    }
  }

  public void closeConnection() {
    this.connection.disconnect();
  }

  private boolean openConnection() {
    try {
      this.connection = (HttpURLConnection)this.requestUrl.openConnection();
      return true;
    } catch (IOException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  /**
   * The authenticator must be in place before the connection is opened; setRequestUrl failing
   * skips openConnection through the short-circuit &&.
   */
  private boolean initRequest(String uri) {
    this.setRequestAuthentication();
    return this.setRequestUrl(uri) && this.openConnection();
  }

  public XmlPullParser getResponseBodyXml() {
    return this.xmlResponseBody;
  }

  public WritableMap getResponseMap() {
    return this.responseMap;
  }

  public String getResponseBody() {
    return this.responseBody;
  }

  public String getErrorString() {
    return this.errorString;
  }

  private boolean sendPostRequest(String uri, String body, String contentType, String requestType) {
    if (!this.initRequest(uri)) {
      return false;
    } else {
      this.connection.setDoOutput(true);
      this.connection.setDoInput(true);
      this.setMethodToConnection("POST");
      this.connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
      this.connection.setRequestProperty("SOAPAction", "urn:microsoft-dynamics-schemas/codeunit/RetailWebServices:WebRequest");
      this.connection.setRequestProperty("Content-Type", contentType);
      if (!this.getRequestOutputStream()) {
        return false;
      } else if (!this.setBodyToRequestOutputStream(body)) {
        return false;
      } else if (!this.getRequestResponse(requestType)) {
        return false;
      } else {
        // The connection was already disconnected in getRequestResponse, so the response is handed
        // on as a new stream over the saved text.
        return this.processResponse(requestType, new ByteArrayInputStream(this.responseBody.getBytes()));
      }
    }
  }

  /**
   * The outer catch also catches failures of getResponseCode or readStream inside the inner
   * handler, so any failure ends in success=false with a message.
   */
  private boolean getRequestResponse(String requestType) {
    boolean success = true;
    try {
      try {
        InputStream in = new BufferedInputStream(this.decompress(this.connection.getInputStream()));
        this.responseStream = in;
        this.responseBody = this.readStream(in);
        success = true;
      } catch (IOException e) {
        // HttpURLConnection.getInputStream throws for error statuses; in that case the server's
        // error body is decompressed and quoted, e.g. status 500 gives "Error (500) from web
        // service: " followed by that body.
        if (this.connection.getResponseCode() > 299) {
          this.errorString = "Error (" + this.connection.getResponseCode() + ") from web service: " + this.readStream(this.decompress(this.connection.getErrorStream()));
        } else {
          this.errorString = e.toString();
        }

        success = false;
      }
    } catch (Throwable e) {
      // The response code itself could not be read, e.g. when the host is unreachable
      this.errorString = e.toString();
      success = false;
    }
    // Runs on both paths; on success the body has already been read fully into responseBody, so
    // nothing is lost.
    this.connection.disconnect();

    return success;
  }

  // gzip and deflate are asked for in Accept-Encoding, so the connection hands on the answer as the server compressed it
  private InputStream decompress(InputStream in) throws IOException {
    // Content-Encoding is compared case-insensitively; any other or absent value returns the
    // stream unchanged.
    if ("gzip".equalsIgnoreCase(this.connection.getContentEncoding())) {
      return new GZIPInputStream(in);
    } else if ("deflate".equalsIgnoreCase(this.connection.getContentEncoding())) {
      return new InflaterInputStream(in);
    }
    return in;
  }

  public InputStream getResponseStream() {
    return this.responseStream;
  }

  /**
   * The three listed cases have no break and fall into default, so the error copy and return run
   * for every type. For any other type, such as IM_GET_DOCUMENT_LIST, nothing is parsed and the
   * result is true.
   */
  private boolean processResponse(String requestType, InputStream in) {
    SoapXMLReader reader = new SoapXMLReader(in, this.helperClass);
    boolean readSucceeded = true;
    switch(requestType) {
      case IM_SEND_DOCUMENT:
      case IM_GET_DOCUMENT:
      case IM_SEND_INVENTORY_TRANSACTION:
        readSucceeded = reader.readTransInventoryResponse(requestType);
        this.responseMap = reader.toWritableMap();
        this.xmlResponseBody = reader.getXmlResponseBody();
      default:
        if (!readSucceeded) {
          this.errorString = reader.errorString;
        }

        return readSucceeded;
    }
  }

  /**
   * The bytes are UTF-8 to match the charset in the Content-Type header; closing the stream
   * completes the request body before the response is read.
   */
  private boolean setBodyToRequestOutputStream(String body) {
    try {
      this.connectionOS.write(body.getBytes("UTF-8"));
      this.connectionOS.flush();
      this.connectionOS.close();
      return true;
    } catch (IOException e) {
      this.errorString = e.toString();
      this.connection.disconnect();
      return false;
    }
  }

  /**
   * HttpURLConnection.getOutputStream opens the connection, so connection errors such as an
   * unreachable host surface here.
   */
  private boolean getRequestOutputStream() {
    try {
      this.connectionOS = new DataOutputStream(this.connection.getOutputStream());
      return true;
    } catch (IOException e) {
      this.errorString = e.toString();
      this.connection.disconnect();
      return false;
    }
  }

  private boolean setMethodToConnection(String method) {
    try {
      this.connection.setRequestMethod(method);
      return true;
    } catch (ProtocolException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  private boolean setRequestUrl(String uri) {
    try {
      this.requestUrl = new URL(uri);
      return true;
    } catch (MalformedURLException e) {
      this.errorString = e.toString();
      return false;
    }
  }

  private String readStream(InputStream in) throws IOException {
    // Decodes with the platform default charset, not the charset the server declares.
    return new String(ByteStreams.toByteArray(in));
  }
}
