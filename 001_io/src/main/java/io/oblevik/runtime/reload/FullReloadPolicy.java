/*
 * Allows reload for every parameter; hotswap keeps the interface default of false.
 */
package io.oblevik.runtime.reload;

public class FullReloadPolicy implements ReloadPolicy {

    @Override
    public boolean eligibleForReload(String code, String region, String version) {
        return true;
    }
}
