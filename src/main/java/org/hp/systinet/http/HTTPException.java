package org.hp.systinet.http;

import com.hp.systinet.http.L10nHTTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Exception describing an HTTP error response.
 * Response body is available as an input stream (see {@link #getResponseAsStream()}).
 */
public class HTTPException extends IOException {

  /**
   * Version for serialization.
   */
  private static final long serialVersionUID = -7480233152946010911L;

  /**
   * The URL that returned an error.
   */
  private final String url;

  /**
   * The status code returned by the server.
   */
  private final int status;

  /**
   * Response Content-Type.
   */
  private final String contentType;

  /**
   * Response body.
   */
  private final byte[] body;

  private final Header[] headers;

  /**
   * Creates a new exception.
   *
   * @param method exception specifying method
   * @throws IOException if body reading fails
   */
  public HTTPException(HttpMethod method) throws IOException {
    // The message and the url field both use the hidePassword form of the escaped URI, so getURL()
    // matches the URI shown in the message.
    super(new L10nHTTPClient("http.exception.message").arg(method.getStatusText()).arg(method.getStatusCode())
      .arg(URLHelper.hidePassword(method.getURI().getEscapedURI())).toString());
    this.url = URLHelper.hidePassword(method.getURI().getEscapedURI());
    this.status = method.getStatusCode();
    // The whole body is copied into memory now, so it stays readable after the method's own stream
    // is gone. A null stream leaves body null.
    InputStream bodyStream = method.getResponseBodyAsStream();
    if (bodyStream != null) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final byte[] buffer = new byte[16384];
      int length;
      while ((length = bodyStream.read(buffer)) > 0) {
        baos.write(buffer, 0, length);
      }
      this.body = baos.toByteArray();
    } else {
      this.body = null;
    }
    this.headers = method.getResponseHeaders();
    // contentType stays null when the response has no Content-Type header.
    Header contentTypeHeader = method.getResponseHeader("Content-Type");
    if (contentTypeHeader != null) this.contentType = contentTypeHeader.getValue();
    else this.contentType = null;
  }

  /**
   * Gets the URL that returned an error status.
   *
   * @return HTTP URL
   */
  public String getURL() {
    return this.url;
  }

  /**
   * Gets the error status code.
   *
   * @return status code
   */
  public int getStatus() {
    return this.status;
  }

  /**
   * Gets the response Content-Type.
   */
  public String getContentType() {
    return this.contentType;
  }

  /**
   * Gets the error response body.
   *
   * @return body as input stream.
   */
  public InputStream getResponseAsStream() {
    // Each call wraps the same bytes in a new stream, so the body can be read any number of times.
    // Returns null when there was no body.
    return this.body == null ? null : new ByteArrayInputStream(this.body);
  }

  /**
   * Gets the error response body.
   *
   * @return body as a byte array
   */
  public byte[] getResponseAsArray() {
    // This is the stored array itself. Changes made by the caller also show up in later
    // getResponseAsStream() calls.
    return this.body;
  }

  public Header[] getHeaders() {
    return headers;
  }
}
