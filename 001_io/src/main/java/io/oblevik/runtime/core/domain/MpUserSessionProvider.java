/*
 * Single-method supplier of the current user name, usable as a lambda.
 */
package io.oblevik.runtime.core.domain;

@FunctionalInterface
public interface MpUserSessionProvider {
    String getUsername();
}
