/*
 * Checks that HTTPClient's doGet, doPost, doPut and doDelete, when given a LocalProxy, pass each
 * request to that proxy's matching handler and turn its servlet response into the returned
 * HttpMethod. RecordingProxy keeps the last request and body in fields that the tests read right
 * after each call, so every assertion describes the call just made. The second test covers a
 * failing status arriving as HTTPException and credentials becoming an Authorization header.
 */
package org.hp.systinet.http;

import static org.hp.systinet.http.TestServer.body;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.hp.systinet.http.local.LocalGetMethod;
import org.hp.systinet.http.local.LocalProxy;
import org.junit.Test;
import org.springframework.util.FileCopyUtils;

/**
 * In-process requests through a LocalProxy.
 */
public class LocalProxyTest {

    /**
     * Scheme, host local.test, port 8080 and path /ctx/echo are expected back from the servlet
     * request; the /ctx prefix matches the proxy's context path.
     */
    private static final String URL = "http://local.test:8080/ctx/echo";

    /**
     * Records the request and answers with the status of its parameter "status", 201 by default.
     */
    private static class RecordingProxy implements LocalProxy {
        /**
         * Overwritten by every call, so it holds only the latest request.
         */
        private HttpServletRequest request;
        /**
         * Stays null when the request has no input stream, which the GET case asserts.
         */
        private String content;

        public String getContextPath() {
            return "/ctx";
        }

        public void doGet(HttpServletRequest request, HttpServletResponse response) {
            answer(request, response);
        }

        public void doDelete(HttpServletRequest request, HttpServletResponse response) {
            answer(request, response);
        }

        public void doPost(HttpServletRequest request, HttpServletResponse response) {
            answer(request, response);
        }

        public void doPut(HttpServletRequest request, HttpServletResponse response) {
            answer(request, response);
        }

        private void answer(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            try {
                content = request.getInputStream() == null ? null
                    : new String(FileCopyUtils.copyToByteArray(request.getInputStream()), "UTF-8");
                String status = request.getParameter("status");
                // A status parameter such as "499" gives 499; without one the answer is 201.
                response.setStatus(status == null ? 201 : Integer.parseInt(status));
                response.setContentType("text/plain");
                response.addHeader("X-Local", "yes");
                response.getOutputStream().write(("local " + request.getMethod()).getBytes("UTF-8"));
            } catch (IOException e) {
                // Wrapped because the handler methods declare no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * JUnit builds a new test instance per test method, so each test starts with empty recorded
     * fields.
     */
    private final RecordingProxy proxy = new RecordingProxy();

    @Test
    public void testLocalRequests() throws Exception {
        Header[] headers = {new Header("X-Caller", "c")};
        // The query has a repeated name, an encoded space and a name without value, parsed as a to
        // 1 and 2, b to "x y", c to "".
        HttpMethod method = HTTPClient.doGet(URL + "?a=1&a=2&b=x%20y&c", null, headers, null, null, proxy);
        assertEquals(LocalGetMethod.class, method.getClass());
        assertEquals("HTTP/1.0 201 Created", method.getStatusLine().toString());
        assertEquals("text/plain", method.getResponseHeader("Content-Type").getValue());
        assertEquals("yes", method.getResponseHeader("X-Local").getValue());
        assertEquals("local GET", body(method));
        HttpServletRequest request = proxy.request;
        assertEquals("http", request.getScheme());
        assertEquals("local.test", request.getServerName());
        assertEquals(8080, request.getServerPort());
        assertEquals("/ctx/echo", request.getRequestURI());
        assertEquals("/ctx", request.getContextPath());
        assertEquals("GET", request.getMethod());
        assertEquals("a=1&a=2&b=x%20y&c", request.getQueryString());
        assertArrayEquals(new String[] {"1", "2"}, request.getParameterValues("a"));
        assertEquals("x y", request.getParameter("b"));
        assertEquals("", request.getParameter("c"));
        assertEquals("c", request.getHeader("X-Caller"));
        // No agent is passed, so this is the default User-Agent header.
        assertEquals("HTTPClient/?.?", request.getHeader("User-Agent"));
        assertNull(proxy.content);

        StringRequestEntity entity = new StringRequestEntity("data", "text/plain", "UTF-8");
        // The entity's type and charset reach the servlet request as "text/plain; charset=UTF-8".
        assertEquals("local POST", body(HTTPClient.doPost(URL, null, entity, null, null, null, proxy)));
        assertEquals("data", proxy.content);
        assertEquals("text/plain; charset=UTF-8", proxy.request.getContentType());
        // StringRequestEntity can be sent repeatedly, so the same entity serves the PUT.
        assertEquals("local PUT", body(HTTPClient.doPut(URL, null, entity, null, null, null, proxy)));
        assertEquals("data", proxy.content);
        assertEquals("local DELETE", body(HTTPClient.doDelete(URL, null, null, null, null, proxy)));
    }

    @Test
    public void testLocalErrorAndCredentials() throws Exception {
        try {
            // The 499 answer makes doGet throw HTTPException, which still carries the proxy's
            // body.
            HTTPClient.doGet(URL + "?status=499", null, null, null, null, proxy);
            fail("no HTTPException");
        } catch (HTTPException e) {
            assertEquals(499, e.getStatus());
            assertEquals("local GET", new String(e.getResponseAsArray(), "UTF-8"));
        }

        CredentialsList credentials = new CredentialsList();
        credentials.addCredentials(new BasicCredentials("http://local.test:8080/ctx", "user", "pass"));
        // body reads the answer and releases the connection; only the recorded Authorization
        // header matters here.
        body(HTTPClient.doGet(URL, credentials, null, null, null, proxy));
        assertEquals("Basic dXNlcjpwYXNz", proxy.request.getHeader("Authorization"));
    }
}
