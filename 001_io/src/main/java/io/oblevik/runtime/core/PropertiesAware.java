/*
 * Lets an implementer receive a Properties instance through setProperties.
 */
package io.oblevik.runtime.core;

public interface PropertiesAware {
    void setProperties(Properties properties);
}
