/*
 * Starts a TestServer, a proxy-mode TestServer and a new Spring context before every test, so each
 * test sees the context's settings freshly applied to HTTPClient. After each test the context is
 * closed before the servers stop. testInit checks the values the context applies at start.
 * testRefresh changes properties through ConfigurationFacade and expects HTTPClient to follow them
 * on the next request, within the same context.
 */
package org.hp.systinet.http;

import static org.hp.systinet.http.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.configuration.ConfigurationFacade;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * HttpClientBean started and reconfigured in a Spring context.
 */
public class HttpClientBeanTest {

    private HttpServer server;
    private HttpServer proxy;
    private ClassPathXmlApplicationContext context;

    @Before
    public void start() throws Exception {
        server = TestServer.start(false);
        proxy = TestServer.start(true);
        context = TestServer.context(server, proxy.getAddress().getPort());
    }

    @After
    public void stop() {
        context.close();
        proxy.stop(0);
        server.stop(0);
    }

    /**
     * A request to localhost, which goes through the proxy.
     */
    private String viaProxy() {
        return "http://localhost:" + server.getAddress().getPort() + "/echo";
    }

    @Test
    public void testInit() throws Exception {
        HttpConnectionManagerParams params = HTTPClient.getConnectionManager().getParams();
        assertEquals(3, params.getDefaultMaxConnectionsPerHost());
        assertEquals(7, params.getMaxTotalConnections());
        // Hosts ending in .invalid reach the test server only through the context's address
        // redirections, here with the configured agent TestAgent/1.0.
        assertTrue(body(HTTPClient.doGet("http://backend.invalid/app/x", null, null, null, null))
            .startsWith("GET /echo/x\nUA TestAgent/1.0\n"));
        assertTrue(body(HTTPClient.doGet("http://second.invalid/y", null, null, null, null))
            .startsWith("GET /echo/second/y\n"));
        try {
            // localhost goes through the proxy, which answers 407 until proxy user and password
            // are set in testRefresh.
            HTTPClient.doGet(viaProxy(), null, null, null, null);
            fail("no HTTPException");
        } catch (HTTPException e) {
            assertEquals(407, e.getStatus());
        }
    }

    @Test
    public void testRefresh() throws Exception {
        ConfigurationFacade facade = context.getBean(ConfigurationFacade.class);
        // Each setProperty is expected to take effect for the next request. Only the per-host
        // limit changes here; the total of 7 stays.
        facade.setProperty(HttpClientBean.USER_AGENT, "Changed/2.0");
        facade.setProperty(HttpClientBean.MAX_CONNECTIONS_PER_HOST, "5");
        facade.setProperty(HttpClientBean.PROXY_USER, "proxyuser");
        facade.setProperty(HttpClientBean.PROXY_PASS, "proxypass");
        assertEquals(5, HTTPClient.getConnectionManager().getParams().getDefaultMaxConnectionsPerHost());
        assertEquals(7, HTTPClient.getConnectionManager().getParams().getMaxTotalConnections());
        assertTrue(body(HTTPClient.doGet(viaProxy(), null, null, null, null))
            .startsWith("proxy " + proxy.getAddress().getPort() + " GET " + viaProxy() + "\nUA Changed/2.0\n"));

        HttpServer otherProxy = TestServer.start(true);
        try {
            // Changing only the port moves requests to the other proxy. Disabling and re-enabling
            // the proxy below keeps that new port.
            facade.setProperty(HttpClientBean.PROXY_PORT, String.valueOf(otherProxy.getAddress().getPort()));
            assertTrue(body(HTTPClient.doGet(viaProxy(), null, null, null, null))
                .startsWith("proxy " + otherProxy.getAddress().getPort() + ' '));
            facade.setProperty(HttpClientBean.PROXY_ENABLED, "false");
            assertTrue(body(HTTPClient.doGet(viaProxy(), null, null, null, null)).startsWith("GET /echo\n"));
            facade.setProperty(HttpClientBean.PROXY_ENABLED, "true");
            assertTrue(body(HTTPClient.doGet(viaProxy(), null, null, null, null))
                .startsWith("proxy " + otherProxy.getAddress().getPort() + ' '));
        } finally {
            otherProxy.stop(0);
        }
    }
}
