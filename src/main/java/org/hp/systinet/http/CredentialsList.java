package org.hp.systinet.http;

import java.net.URI;
import java.util.LinkedList;

/**
 * Credentials for several URLs. The newest credentials win over older ones for the same URL.
 */
public class CredentialsList {

    /**
     * Held credentials, newest first.
     */
    private final LinkedList<Credentials> list = new LinkedList<Credentials>();

    /**
     * Creates an empty list.
     */
    public CredentialsList() {
    }

    /**
     * Creates a copy of a list.
     *
     * @param other list to copy, <code>null</code> for an empty list
     */
    public CredentialsList(CredentialsList other) {
        if (other != null) {
            list.addAll(other.list);
        }
    }

    /**
     * Adds credentials; credentials equal to ones already held change nothing.
     *
     * @param credentials credentials to add
     */
    public void addCredentials(Credentials credentials) {
        if (!list.contains(credentials)) {
            list.addFirst(credentials);
        }
    }

    /**
     * Adds all credentials of another list, keeping their order.
     *
     * @param credentials list to add
     */
    public void addCredentials(CredentialsList credentials) {
        for (int i = credentials.list.size() - 1; i >= 0; i--) {
            addCredentials(credentials.list.get(i));
        }
    }

    /**
     * Finds the credentials to apply to a URL.
     *
     * @param url request URL
     * @param realm authentication realm; credentials apply to any realm
     * @return the newest matching credentials or <code>null</code>
     */
    public Credentials getCredentials(String url, String realm) {
        URI uri = URI.create(url).normalize();
        for (Credentials credentials : list) {
            if (credentials.appliesTo(uri)) {
                return credentials;
            }
        }
        return null;
    }

    /**
     * Tells whether the list holds no credentials.
     *
     * @return <code>true</code> if empty
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }
}
