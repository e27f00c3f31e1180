package org.hp.systinet.http;

import java.net.URI;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.BasicScheme;

/**
 * User name and password for HTTP authentication.
 */
public class BasicCredentials extends Credentials {

    private final String userName;
    private final String password;

    /**
     * Creates credentials from the user-info of a URI; they apply to that whole server.
     *
     * @param uri URI with user-info <code>user[:password]</code>
     * @throws IllegalArgumentException if the URI has no user-info
     */
    public BasicCredentials(URI uri) {
        super(uri.getScheme(), uri.getHost(), HTTPClient.getPort(uri), "");
        String userInfo = uri.getUserInfo();
        if (userInfo == null) {
            throw new IllegalArgumentException("No user-info in " + uri);
        }
        int colon = userInfo.indexOf(':');
        this.userName = colon < 0 ? userInfo : userInfo.substring(0, colon);
        this.password = colon < 0 ? "" : userInfo.substring(colon + 1);
    }

    /**
     * Creates credentials for the URLs below a base URL.
     *
     * @param url base URL
     * @param userName user name
     * @param password password
     */
    public BasicCredentials(String url, String userName, String password) {
        this(URI.create(url), userName, password);
    }

    private BasicCredentials(URI uri, String userName, String password) {
        super(uri.getScheme(), uri.getHost(), HTTPClient.getPort(uri), uri.getPath());
        this.userName = userName;
        this.password = password;
    }

    /**
     * With a client the credentials go into its state for the method's host, port and realm, and
     * answer the server's Basic challenge; without one (a local method) they are sent as the
     * <code>Authorization</code> header.
     */
    public void apply(HttpClient client, HttpMethod method, String realm) {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password);
        if (client == null) {
            method.setRequestHeader("Authorization", BasicScheme.authenticate(credentials, "UTF-8"));
            return;
        }
        try {
            client.getState().setCredentials(new AuthScope(method.getURI().getHost(),
                method.getURI().getPort(), realm), credentials);
        } catch (URIException e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
    }

    public boolean equals(Object o) {
        return super.equals(o) && userName.equals(((BasicCredentials) o).userName)
            && password.equals(((BasicCredentials) o).password);
    }

    public int hashCode() {
        return super.hashCode() + 31 * userName.hashCode();
    }
}
