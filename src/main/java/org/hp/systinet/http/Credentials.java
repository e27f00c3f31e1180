package org.hp.systinet.http;

import java.net.URI;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Credentials for the URLs below one base: the same scheme, host and port, and a path starting
 * with the base path.
 */
public abstract class Credentials {

    private final String scheme;
    private final String host;
    private final int port;
    private final String path;

    /**
     * Creates credentials for the URLs below a base.
     *
     * @param scheme scheme of the base
     * @param host host of the base
     * @param port port of the base, the scheme's default port when not given
     * @param path path of the base, the empty string for the whole server
     */
    protected Credentials(String scheme, String host, int port, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path == null ? "" : path;
    }

    /**
     * Tells whether these credentials apply to a URI.
     *
     * @param uri URI of the request
     * @return <code>true</code> when the URI lies below the base
     */
    boolean appliesTo(URI uri) {
        String uriPath = uri.getPath() == null ? "" : uri.getPath();
        return scheme.equals(uri.getScheme()) && host.equals(uri.getHost())
            && port == HTTPClient.getPort(uri) && uriPath.startsWith(path);
    }

    /**
     * Applies the credentials to a request.
     *
     * @param client client executing the method, <code>null</code> for a local method
     * @param method method to authenticate
     * @param realm authentication realm, <code>null</code> for any
     */
    public abstract void apply(HttpClient client, HttpMethod method, String realm);

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Credentials c = (Credentials) o;
        return scheme.equals(c.scheme) && host.equals(c.host) && port == c.port
            && path.equals(c.path);
    }

    public int hashCode() {
        return (scheme + "://" + host + ':' + port + path).hashCode();
    }
}
