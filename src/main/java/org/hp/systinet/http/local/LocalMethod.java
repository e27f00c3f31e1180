/*
 * Setters through which a caller supplies an HTTP method's status line, body and headers.
 */
package org.hp.systinet.http.local;

import java.io.InputStream;

import org.apache.commons.httpclient.StatusLine;

public interface LocalMethod {
    void setStatusLine(final StatusLine statusLine);
    void setResponseBodyAsStream(final InputStream responseBodyAsStream);
    void setResponseHeader(final String name, final String value);
}
