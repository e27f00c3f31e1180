/*
 * Stand-in for the platform's credential store interface, which no registry serves; only what
 * this library calls.
 */
package com.hp.systinet.security.credential;

import java.net.URL;
import java.util.List;

/**
 * Credential store.
 */
public interface CrdStoreApi {

    /**
     * Gets the credentials stored for a URL.
     *
     * @param url URL
     * @return credentials, empty when none are stored, <code>null</code> when the store is disabled
     */
    List<Credential> getCredential(URL url);
}
