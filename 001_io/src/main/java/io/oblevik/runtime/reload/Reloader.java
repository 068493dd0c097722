/*
 * Eligibility defaults to false, so implementations that skip these checks, such as NopReloader,
 * refuse everything.
 */
package io.oblevik.runtime.reload;

public interface Reloader {
    void reloadParameter(int id);

    void hotswapParameter(int id);

    default boolean isEligibleForReload(int id) {
        return false;
    }

    default boolean isEligibleForHotswap(int id) {
        return false;
    }
}
