/*
 * Stand-in for the platform's bean factory helper, which no registry serves: it looks beans up in
 * the Spring context that it is a bean of.
 */
package com.hp.systinet.spring;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the beans of the running Spring context.
 */
public class BeanFactoryHelper implements ApplicationContextAware {

    private static ApplicationContext context;

    /**
     * {@inheritDoc}
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Gets the bean of a type.
     *
     * @param type bean type
     * @return the bean, or <code>null</code> when there is no context or no such bean
     */
    public static Object getBean(Class type) {
        if (context == null) {
            return null;
        }
        Map beans = context.getBeansOfType(type);
        return beans.isEmpty() ? null : beans.values().iterator().next();
    }
}
