/*
 * Both checks default to false, so a policy permits only what it overrides.
 */
package io.oblevik.runtime.reload;

public interface ReloadPolicy {
    default boolean eligibleForReload(String code, String region, String version) {
        return false;
    }

    default boolean eligibleForHotswap(String code, String region, String version) {
        return false;
    }
}
