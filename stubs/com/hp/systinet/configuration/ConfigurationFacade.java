/*
 * Stand-in for the platform's configuration facade, which no registry serves: properties held in
 * memory, set in the Spring context, and changes passed on to the refreshable beans.
 */
package com.hp.systinet.configuration;

import com.hp.systinet.configuration.annotation.ConfigurationPropertyNameAware;
import com.hp.systinet.configuration.refresh.ConfigurationAbstractInternalRefreshable;
import com.hp.systinet.lang.Executable;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Configuration properties of a Spring context.
 */
public class ConfigurationFacade implements ApplicationContextAware {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    private ApplicationContext applicationContext;

    /**
     * Sets the initial properties.
     *
     * @param properties property names and values
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    /**
     * {@inheritDoc}
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Gets a property value.
     *
     * @param name property name
     * @return value or <code>null</code>
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Changes a property and tells every refreshable bean of the context.
     *
     * @param name property name
     * @param value new value
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
        final Map<String, Object> changed = Collections.singletonMap(name, value);
        for (Object bean : applicationContext.getBeansOfType(
            ConfigurationAbstractInternalRefreshable.class).values()) {
            final Object target = bean;
            ((ConfigurationAbstractInternalRefreshable) bean).onNewConfiguration(new Executable<Void>() {
                public Void execute() {
                    writeFields(target, changed);
                    return null;
                }
            }, changed);
        }
    }

    /**
     * Writes changed values into the fields annotated with their property names.
     */
    private static void writeFields(Object bean, Map<String, Object> changed) {
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ConfigurationPropertyNameAware name = field.getAnnotation(ConfigurationPropertyNameAware.class);
                if (name == null || !changed.containsKey(name.value())) {
                    continue;
                }
                Object value = changed.get(name.value());
                field.setAccessible(true);
                try {
                    if (field.getType() == int.class) {
                        field.setInt(bean, Integer.parseInt(String.valueOf(value).trim()));
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(bean, Boolean.parseBoolean(String.valueOf(value).trim()));
                    } else {
                        field.set(bean, value == null ? null : value.toString());
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
