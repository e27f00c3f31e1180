/*
 * Stand-in for the platform's credential store, which no registry serves: credentials held in
 * memory, filled from the Spring context.
 */
package com.hp.systinet.security.credential;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Credential store in memory.
 */
public class InMemoryCrdStore implements CrdStoreApi {

    private final Map<String, Credential> credentials = new LinkedHashMap<String, Credential>();

    private boolean enabled = true;

    /**
     * Sets the stored credentials.
     *
     * @param credentials base URLs and the credentials for the URLs starting with them
     */
    public void setCredentials(Map<String, Credential> credentials) {
        this.credentials.putAll(credentials);
    }

    /**
     * Enables or disables the store; a disabled store answers <code>null</code>.
     *
     * @param enabled whether the store is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * {@inheritDoc}
     */
    public List<Credential> getCredential(URL url) {
        if (!enabled) {
            return null;
        }
        List<Credential> result = new ArrayList<Credential>();
        for (Map.Entry<String, Credential> entry : credentials.entrySet()) {
            if (url.toString().startsWith(entry.getKey())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }
}
