/*
 * Command-line demo that checks its arguments, opens a Spring context from http-client-example.xml
 * and sends one request through the static HTTPClient methods. It prints the status line, headers
 * and body. The request is sent only while the context is open, and the outer finally closes the
 * context on every path past the usage check. HTTPException and CredentialsException are printed
 * rather than thrown; any other exception leaves main.
 */
package org.hp.systinet.http.example;

import java.util.Arrays;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.hp.systinet.http.CredentialsException;
import org.hp.systinet.http.HTTPClient;
import org.hp.systinet.http.HTTPException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts {@link org.hp.systinet.http.HttpClientBean} in Spring and sends one request:
 * <code>METHOD URL [BODY]</code>.
 */
public final class HttpClientExample {

    private HttpClientExample() {
    }

    /**
     * Sends the request named on the command line and prints the response.
     *
     * @param args GET, POST, PUT or DELETE, the URL and for POST and PUT the body
     * @throws Exception on communication errors
     */
    public static void main(String[] args) throws Exception {
        // Fewer than two or more than three arguments, or a method other than these four
        // upper-case names, prints the usage and returns before any context exists. A lower-case
        // "get" is refused the same way.
        if (args.length < 2 || args.length > 3
            || !Arrays.asList("GET", "POST", "PUT", "DELETE").contains(args[0])) {
            System.out.println("usage: HttpClientExample GET|POST|PUT|DELETE URL [BODY]");
            return;
        }
        ClassPathXmlApplicationContext context =
            new ClassPathXmlApplicationContext("http-client-example.xml");
        try {
            // The entity is built for every method but only POST and PUT pass it on; without a
            // third argument the body is empty.
            RequestEntity entity = new StringRequestEntity(args.length > 2 ? args[2] : "",
                "text/plain", "UTF-8");
            HttpMethod method;
            if ("GET".equals(args[0])) {
                method = HTTPClient.doGet(args[1], null, null, null, null);
            } else if ("POST".equals(args[0])) {
                method = HTTPClient.doPost(args[1], null, entity, null, null, null);
            } else if ("PUT".equals(args[0])) {
                method = HTTPClient.doPut(args[1], null, entity, null, null, null);
            } else {
                method = HTTPClient.doDelete(args[1], null, null, null, null);
            }
            // The inner try returns the connection even when reading the body throws; the outer
            // finally still closes the context afterwards.
            try {
                System.out.println(method.getStatusLine());
                for (Header header : method.getResponseHeaders()) {
                    System.out.println(header.getName() + ": " + header.getValue());
                }
                System.out.println();
                System.out.println(method.getResponseBodyAsString());
            } finally {
                method.releaseConnection();
            }
        } catch (HTTPException e) {
            // Only the status and the URL are printed, followed by the stored response body
            // decoded as UTF-8 when there is one.
            System.out.println("HTTP error " + e.getStatus() + " from " + e.getURL());
            if (e.getResponseAsArray() != null) {
                System.out.println(new String(e.getResponseAsArray(), "UTF-8"));
            }
        } catch (CredentialsException e) {
            // The message carries the error code, the URI with its password masked as *** and the
            // realm, as built by the CredentialsException constructor.
            System.out.println(e.getMessage());
        } finally {
            context.close();
        }
    }
}
