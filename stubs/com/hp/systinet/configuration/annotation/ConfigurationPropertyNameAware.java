/*
 * Stand-in for the platform's configuration annotation, which no registry serves; only what this
 * library uses.
 */
package com.hp.systinet.configuration.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that holds the value of a configuration property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationPropertyNameAware {

    /**
     * Name of the configuration property.
     */
    String value();
}
