/*
 * A PUT method whose response parts are held in fields set through LocalMethod. getStatusCode and
 * getStatusText read the stored StatusLine, getResponseBodyAsStream returns the stored stream, and
 * headers join the inherited header group, so code written against HttpMethod reads these values
 * as it would any response.
 */
package org.hp.systinet.http.local;

import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.PutMethod;

public class LocalPutMethod extends PutMethod implements LocalMethod {
    private StatusLine statusLine;
    private InputStream responseBodyAsStream;

    public LocalPutMethod(final String uri){
        super(uri);
    }

    /**
     * Throws NullPointerException when no status line has been stored yet.
     */
    public int getStatusCode(){
        return statusLine.getStatusCode();
    }

    public String getStatusText(){
        return statusLine.getReasonPhrase();
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(final StatusLine statusLine) {
        this.statusLine = statusLine;
    }

    public InputStream getResponseBodyAsStream() {
        return responseBodyAsStream;
    }

    public void setResponseBodyAsStream(final InputStream responseBodyAsStream) {
        this.responseBodyAsStream = responseBodyAsStream;
    }

    /**
     * Appends to the header group; nothing removes earlier values.
     */
    public void setResponseHeader(final String name, final String value) {
        super.getResponseHeaderGroup().addHeader(new Header(name, value));
    }
}
