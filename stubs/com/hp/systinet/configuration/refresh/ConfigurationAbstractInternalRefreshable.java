/*
 * Stand-in for the platform's refreshable bean base, which no registry serves; only what this
 * library uses.
 */
package com.hp.systinet.configuration.refresh;

import com.hp.systinet.lang.Executable;

import java.util.Map;

/**
 * A bean told of configuration changes by the ConfigurationFacade.
 */
public abstract class ConfigurationAbstractInternalRefreshable {

    /**
     * Called when configuration properties change.
     *
     * @param refreshExecutable writes the changed values into the annotated fields when run
     * @param changedProperties changed property names and their new values
     */
    public abstract void onNewConfiguration(Executable<Void> refreshExecutable,
        Map<String, ?> changedProperties);
}
