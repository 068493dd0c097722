/*
 * Decides eligibility from each parameter's own eager and hotswap flags, and queues the work on
 * the AsyncReloader. Reloads are keyed by code and version resolved through the DAOs; hot-swaps
 * pass the numeric id straight through.
 */
package io.oblevik.runtime.reload;

import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.RegionVersion;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class DefaultReloader implements Reloader {
    private final VersionDao versionDao;
    private final ParameterDao paramDao;
    private final AsyncReloader asyncReloader;

    @Override
    public void reloadParameter(int id) {
        Param p = findParameter(id);

        asyncReloader.submitForReload(p.uid());
    }

    @Override
    public void hotswapParameter(int id) {
        asyncReloader.submitForHotswap(id);
    }

    @Override
    public boolean isEligibleForReload(int id) {
        return findParameter(id).eager;
    }

    @Override
    public boolean isEligibleForHotswap(int id) {
        return findParameter(id).hotswap;
    }

    private Param findParameter(int id) {
        Parameter p = paramDao.getHeader(id);

        // A region-version id of zero or less means the parameter has none, so no lookup is made
        // and region and version stay null.
        RegionVersion rv = p.getRegionVersionId() > 0
                ? versionDao.getRegionVersion(p.getRegionVersionId())
                : null;

        return new Param(p.getName(), p.isEagerReload(), p.isHotswapReload(), rv);
    }

    @Override
    public String toString() {
        return "DefaultReloader[async=" + asyncReloader + "]";
    }

    private record Param(String code, boolean eager, boolean hotswap, String region, String version) {
        Param(String code, boolean eager, boolean hotswap, RegionVersion rv) {
            // A null RegionVersion leaves both region and version null.
            this(code, eager, hotswap, rv != null ? rv.getRegion() : null, rv != null ? rv.getNumber() : null);
        }

        String uid() {
            // Example: code "rates" with version "3" gives "rates@3"; without a version the key is
            // just "rates". Region is not part of the key.
            return version() != null ? code + "@" + version() : code;
        }
    }
}
