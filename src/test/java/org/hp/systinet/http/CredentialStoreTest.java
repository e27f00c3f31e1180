/*
 * Runs HTTPClient against a TestServer whose Spring context supplies an InMemoryCrdStore, and
 * checks that a stored entry authenticates /auth/stored. It also checks that a path without an
 * entry, and a disabled store, end in different CredentialsException codes. The server and context
 * are shared by both tests, so testStoreErrors re-enables the store in a finally block to keep it
 * usable for the other test.
 */
package org.hp.systinet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.systinet.security.credential.InMemoryCrdStore;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Credentials from the credential store of the Spring context, which holds stored:pass for
 * /auth/stored.
 */
public class CredentialStoreTest {

    private static HttpServer server;
    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start(false);
        context = TestServer.context(server, 1);
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop(0);
    }

    @Test
    public void testStoredCredentials() throws Exception {
        String url = TestServer.url(server) + "/auth/stored";
        assertEquals(200, HTTPClient.doGet(url, null, null, null, null).getStatusCode());

        CredentialsList wrong = new CredentialsList();
        wrong.addCredentials(new BasicCredentials(url, "user", "wrong"));
        // The expected 200 shows that credentials refused from the caller's list are not the last
        // resort: the stored stored:pass is still tried.
        assertEquals(200, HTTPClient.doGet(url, wrong, null, null, null).getStatusCode());
    }

    @Test
    public void testStoreErrors() throws Exception {
        assertStoreError("/auth/other", CredentialsException.ErrorCode.NO_STORED_CREDENTIALS);
        InMemoryCrdStore store = context.getBean(InMemoryCrdStore.class);
        store.setEnabled(false);
        try {
            assertStoreError("/auth/stored", CredentialsException.ErrorCode.CREDENTIAL_STORE_DISABLED);
        } finally {
            store.setEnabled(true);
        }
    }

    /**
     * Passes only when the GET throws CredentialsException with the given code; a normal return
     * fails the test.
     */
    private static void assertStoreError(String path, CredentialsException.ErrorCode code) throws Exception {
        try {
            HTTPClient.doGet(TestServer.url(server) + path, null, null, null, null);
            fail("no CredentialsException");
        } catch (CredentialsException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
