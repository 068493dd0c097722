/*
 * Answers both eligibility checks with constant flags fixed at construction, whatever the code,
 * region or version.
 */
package io.oblevik.runtime.reload;

public class FixedReloadPolicy implements ReloadPolicy {

    private final boolean reload;
    private final boolean hotswap;

    /**
     * NoneReloadPolicy builds on this with both flags false.
     */
    public FixedReloadPolicy(boolean reload, boolean hotswap) {
        this.reload = reload;
        this.hotswap = hotswap;
    }

    @Override
    public boolean eligibleForReload(String code, String region, String version) {
        return reload;
    }

    @Override
    public boolean eligibleForHotswap(String code, String region, String version) {
        return hotswap;
    }
}
