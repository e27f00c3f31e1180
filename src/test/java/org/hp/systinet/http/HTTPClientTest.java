/*
 * Exercises the static HTTPClient API against one local TestServer shared by the whole class. It
 * covers the four methods, authentication from user-info and from a CredentialsList, credential
 * errors, redirects, HTTPException contents, address redirection, proxying and connection manager
 * settings. The echo bodies that most assertions compare list method and path, user agent and
 * cookie, one per line, followed by the request body. HTTPClient settings are static, so
 * resetSettings restores user agent, proxy switch and redirection table after each test.
 */
package org.hp.systinet.http;

import static org.hp.systinet.http.TestServer.body;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.hp.systinet.http.HTTPClient.URLRedirectionEntry;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPClient against a server on 127.0.0.1, without a Spring context and so without a credential
 * store.
 */
public class HTTPClientTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start(false);
        base = TestServer.url(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void resetSettings() {
        // Must match the "UA HTTPClient/?.?" line the other tests expect in echo bodies.
        HTTPClient.setUserAgent("HTTPClient/?.?");
        HTTPClient.setProxyEnabled(false);
        HTTPClient.setURLRedirections(new URLRedirectionEntry[0]);
    }

    /**
     * Returns a new entity for each request; "data" is expected right after the echoed header
     * lines.
     */
    private static RequestEntity entity() throws Exception {
        return new StringRequestEntity("data", "text/plain", "UTF-8");
    }

    @Test
    public void testGet() throws Exception {
        MultiThreadedHttpConnectionManager pool = new MultiThreadedHttpConnectionManager();
        // The caller's own connection manager is used: the assertion below expects one connection
        // in it after the request.
        HttpMethod method = HTTPClient.doGet(base + "/echo?q=1", null, null, null, pool);
        assertEquals(200, method.getStatusCode());
        assertEquals("yes", method.getResponseHeader("X-Test").getValue());
        assertEquals(1, pool.getConnectionsInPool());
        // "Cookie null" means the request carried no cookie.
        assertEquals("GET /echo?q=1\nUA HTTPClient/?.?\nCookie null\n", body(method));

        // A User-Agent header from the caller replaces the default agent, as the second echo
        // shows.
        Header[] agent = {new Header("User-Agent", "Caller/1.0")};
        HttpState session = new HttpState();
        // The six-argument overload with the HttpState in fourth place; the cookie set here is
        // kept in that state and sent by the next request that shares it. The body is not read, so
        // the connection is released by hand.
        HTTPClient.doGet(base + "/cookie", null, null, session, null, null).releaseConnection();
        assertEquals("GET /echo\nUA Caller/1.0\nCookie session=abc\n",
            body(HTTPClient.doGet(base + "/echo", null, agent, session, null)));
    }

    @Test
    public void testPost() throws Exception {
        assertEquals("POST /echo\nUA HTTPClient/?.?\nCookie null\ndata",
            body(HTTPClient.doPost(base + "/echo", null, entity(), null, null, null)));
    }

    @Test
    public void testPut() throws Exception {
        assertEquals("PUT /echo\nUA HTTPClient/?.?\nCookie null\ndata",
            body(HTTPClient.doPut(base + "/echo", null, entity(), null, null, null)));
    }

    @Test
    public void testDelete() throws Exception {
        assertTrue(body(HTTPClient.doDelete(base + "/echo/1", null, null, null, null)).startsWith("DELETE /echo/1\n"));
    }

    @Test
    public void testAuthentication() throws Exception {
        // Inserts user:secret@ after the scheme, so the only credentials come from the URL itself.
        String withUserInfo = base.replace("//", "//user:secret@") + "/auth";
        assertEquals(200, HTTPClient.doGet(withUserInfo, null, null, null, null).getStatusCode());

        CredentialsList credentials = new CredentialsList();
        // Credentials based on /auth also cover /auth/page, because Credentials.appliesTo checks
        // that the path starts with the base path.
        credentials.addCredentials(new BasicCredentials(base + "/auth", "user", "secret"));
        assertEquals(200, HTTPClient.doGet(base + "/auth/page", credentials, null, null, null).getStatusCode());
    }

    @Test
    public void testCredentialsErrors() throws Exception {
        CredentialsList wrong = new CredentialsList();
        wrong.addCredentials(new BasicCredentials(base + "/auth", "user", "wrong"));
        CredentialsList otherPath = new CredentialsList();
        otherPath.addCredentials(new BasicCredentials(base + "/other", "user", "secret"));
        // A null list, with no store in this class, gives NO_CREDENTIALS. A refused password and
        // credentials whose base /other does not cover /auth both give WRONG_CREDENTIALS.
        assertCredentialsError(null, CredentialsException.ErrorCode.NO_CREDENTIALS);
        assertCredentialsError(wrong, CredentialsException.ErrorCode.WRONG_CREDENTIALS);
        assertCredentialsError(otherPath, CredentialsException.ErrorCode.WRONG_CREDENTIALS);
    }

    private static void assertCredentialsError(CredentialsList credentials,
        CredentialsException.ErrorCode code) throws Exception {
        try {
            HTTPClient.doGet(base + "/auth", credentials, null, null, null);
            fail("no CredentialsException");
        } catch (CredentialsException e) {
            assertEquals(code, e.getErrorCode());
            assertTrue(e.getMessage().contains("realm 'test'"));
        }
    }

    @Test
    public void testRedirects() throws Exception {
        // A 307 and a 301 keep POST or PUT and the body on the new target, while a 303 turns the
        // POST into a GET without a body. The 301 from /moved/none is handed back as the method,
        // neither followed nor thrown.
        assertEquals("POST /echo/moved\nUA HTTPClient/?.?\nCookie null\ndata",
            body(HTTPClient.doPost(base + "/moved/307", null, entity(), null, null, null)));
        assertEquals("PUT /echo/moved\nUA HTTPClient/?.?\nCookie null\ndata",
            body(HTTPClient.doPut(base + "/moved/301", null, entity(), null, null, null)));
        assertEquals("GET /echo/moved\nUA HTTPClient/?.?\nCookie null\n",
            body(HTTPClient.doPost(base + "/moved/303", null, entity(), null, null, null)));
        HttpMethod method = HTTPClient.doPost(base + "/moved/none", null, entity(), null, null, null);
        assertEquals(301, method.getStatusCode());
        method.releaseConnection();
    }

    @Test
    public void testErrors() throws Exception {
        try {
            // The URL carries user-info, yet getURL must return it without user-info and the
            // message must not contain the password. Two reads from getResponseAsStream both give
            // 'n', so each call starts again at the first byte of the stored body.
            HTTPClient.doGet(base.replace("//", "//user:secret@") + "/status/404", null, null, null, null);
            fail("no HTTPException");
        } catch (HTTPException e) {
            assertEquals(404, e.getStatus());
            assertEquals(base + "/status/404", e.getURL());
            assertFalse(e.getMessage().contains("secret"));
            assertTrue(e.getMessage().contains("404"));
            assertEquals("text/plain", e.getContentType());
            assertArrayEquals("not here".getBytes("UTF-8"), e.getResponseAsArray());
            assertEquals('n', e.getResponseAsStream().read());
            assertEquals('n', e.getResponseAsStream().read());
            assertEquals("yes", findHeader(e.getHeaders(), "X-Test"));
        }

        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/closed";
        socket.close();
        try {
            HTTPClient.doGet(closed, null, null, null, null);
            fail("no ConnectException");
        } catch (ConnectException e) {
            assertTrue(e.getMessage().contains(closed));
        }
    }

    /**
     * Compares header names ignoring case and returns null when the header is absent.
     */
    private static String findHeader(Header[] headers, String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    @Test
    public void testAddressRedirection() throws Exception {
        // The request below is expected to go through the first entry, /echo/one, although the
        // second entry is also a prefix of it. The third entry has a path-only target and keeps
        // the scheme, host and port of the matched URL.
        HTTPClient.setURLRedirections(new URLRedirectionEntry[] {
            new URLRedirectionEntry("http://backend.invalid/app/", base + "/echo/one/"),
            new URLRedirectionEntry("http://backend.invalid/app/x", base + "/echo/two"),
            new URLRedirectionEntry(base + "/old", "/echo/three")});
        // The query, with %20 still encoded, is carried over unchanged after the remaining path
        // x/y.
        assertTrue(body(HTTPClient.doGet("http://backend.invalid/app/x/y?q=%20", null, null, null, null))
            .startsWith("GET /echo/one/x/y?q=%20\n"));
        // An explicit :80 matches the default port of the base, and /app without its trailing
        // slash maps to /echo/one.
        assertEquals(URI.create(base + "/echo/one"),
            HTTPClient.getRedirectedURI(URI.create("http://backend.invalid:80/app")));
        // /application is not below /app/, so no entry applies; https is refused below because its
        // scheme differs from the entry's http.
        assertNull(HTTPClient.getRedirectedURI(URI.create("http://backend.invalid/application")));
        assertEquals(URI.create(base + "/echo/three/z"), HTTPClient.getRedirectedURI(URI.create(base + "/old/z")));
        assertNull(HTTPClient.getRedirectedURI(URI.create("https://backend.invalid/app")));
    }

    @Test
    public void testRedirectionEntryRefused() throws Exception {
        // The three messages below are for a non-http(s) source scheme, a source without a host
        // and a target without a path.
        assertRefused("ftp://host/app", "/to", "URL redirection base ftp://host/app is neither http nor https");
        assertRefused("http:/app", "/to", "URL redirection base http:/app has no host");
        assertRefused("http://host/app", "mailto:x", "URL redirection base mailto:x has no path");
    }

    private static void assertRefused(String from, String to, String message) throws Exception {
        try {
            new URLRedirectionEntry(from, to);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void testProxy() throws Exception {
        // A second TestServer in proxy mode echoes "proxy <port> <method> <absolute URL>" first,
        // which tells proxied requests from direct ones.
        HttpServer proxy = TestServer.start(true);
        try {
            int proxyPort = proxy.getAddress().getPort();
            HTTPClient.setProxyEnabled(true);
            HTTPClient.setProxyHost(new ProxyHost("127.0.0.1", proxyPort));
            HTTPClient.setProxyCredentials(new UsernamePasswordCredentials("proxyuser", "proxypass"));
            HTTPClient.setNonProxyHosts(" example.org , ,localhost ");
            assertTrue(body(HTTPClient.doGet(base + "/echo", null, null, null, null))
                .startsWith("proxy " + proxyPort + " GET " + base + "/echo\n"));
            String direct = "http://localhost:" + server.getAddress().getPort() + "/echo";
            assertTrue(body(HTTPClient.doGet(direct, null, null, null, null)).startsWith("GET /echo\n"));

            // A blank user name is expected to end in a 407 thrown as HTTPException.
            HTTPClient.setProxyCredentials(new UsernamePasswordCredentials(" ", "proxypass"));
            try {
                HTTPClient.doGet(base + "/echo", null, null, null, null);
                fail("no HTTPException");
            } catch (HTTPException e) {
                assertEquals(407, e.getStatus());
            }
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void testManagerParametersAndUserAgent() throws Exception {
        // Per-host limit first, then total limit, as the two assertions below read them back.
        HTTPClient.setDefaultManagerParameters(3, 7);
        HTTPClient.setUserAgent("Agent/2.0");
        HttpConnectionManagerParams params = HTTPClient.getConnectionManager().getParams();
        assertEquals(3, params.getDefaultMaxConnectionsPerHost());
        assertEquals(7, params.getMaxTotalConnections());
        assertTrue(body(HTTPClient.doGet(base + "/echo", null, null, null, null)).contains("UA Agent/2.0\n"));
    }
}
