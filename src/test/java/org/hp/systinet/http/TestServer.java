package org.hp.systinet.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * HTTP server on 127.0.0.1 for the tests. As a server it answers:
 * <ul>
 * <li>/auth...: Basic authentication in realm "test" for user:secret and stored:pass;</li>
 * <li>/status/404: 404 with the body "not here";</li>
 * <li>/moved/CODE: that status with the relative Location /echo/moved; /moved/none: 301 without
 * Location;</li>
 * <li>/cookie: sets the cookie session=abc;</li>
 * </ul>
 * and echoes the request line, User-Agent, Cookie and body. As a proxy it asks for
 * proxyuser:proxypass and then echoes with "proxy PORT " before.
 */
final class TestServer {

    private TestServer() {
    }

    static HttpServer start(final boolean proxy) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Headers in = ex.getRequestHeaders();
            Headers out = ex.getResponseHeaders();
            String path = ex.getRequestURI().getPath();
            String body = ex.getRequestMethod() + ' ' + ex.getRequestURI() + "\nUA "
                + in.getFirst("User-Agent") + "\nCookie " + in.getFirst("Cookie") + '\n'
                + read(ex.getRequestBody());
            int status = 200;
            if (proxy && !basic("proxyuser", "proxypass").equals(in.getFirst("Proxy-Authorization"))) {
                status = 407;
                out.add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            } else if (proxy) {
                body = "proxy " + ex.getLocalAddress().getPort() + ' ' + body;
            } else if (path.startsWith("/auth") && !basic("user", "secret").equals(in.getFirst("Authorization"))
                && !basic("stored", "pass").equals(in.getFirst("Authorization"))) {
                status = 401;
                out.add("WWW-Authenticate", "Basic realm=\"test\"");
            } else if (path.equals("/status/404")) {
                status = 404;
                body = "not here";
            } else if (path.startsWith("/moved/")) {
                String code = path.substring("/moved/".length());
                status = "none".equals(code) ? 301 : Integer.parseInt(code);
                if (!"none".equals(code)) {
                    out.add("Location", "/echo/moved");
                }
            } else if (path.equals("/cookie")) {
                out.add("Set-Cookie", "session=abc; Path=/");
            }
            out.add("Content-Type", "text/plain");
            out.add("X-Test", "yes");
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static String basic(String user, String password) {
        return BasicScheme.authenticate(new UsernamePasswordCredentials(user, password), "UTF-8");
    }

    /**
     * Reads the body of a returned method and releases its connection.
     */
    static String body(HttpMethod method) throws IOException {
        try {
            return read(method.getResponseBodyAsStream());
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Starts the test context (http-client-test.xml) for a server and a proxy port.
     */
    static ClassPathXmlApplicationContext context(HttpServer server, int proxyPort) {
        System.setProperty("test.server", url(server));
        System.setProperty("test.proxy.port", String.valueOf(proxyPort));
        return new ClassPathXmlApplicationContext("http-client-test.xml");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
