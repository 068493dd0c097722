/*
 * Queues reloads and hot-swaps on the AsyncReloader, but leaves eligibility to a pluggable
 * ReloadPolicy. Each eligibility check reads the parameter header, resolves its region and version
 * when it has one, and passes code, region and version to the policy. Reload tasks are keyed by
 * code plus version, hot-swaps by the raw id.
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
public class PolicyBasedReloader implements Reloader {
    private final VersionDao versionDao;
    private final ParameterDao paramDao;
    private final ReloadPolicy policy;
    private final AsyncReloader asyncReloader;

    @Override
    public void reloadParameter(int id) {
        Param p = findParameter(id);

        // The key is "code@version" when a version is known, for example "rates@3", else just the
        // code.
        asyncReloader.submitForReload(p.uid());
    }

    @Override
    public void hotswapParameter(int id) {
        asyncReloader.submitForHotswap(id);
    }

    @Override
    public boolean isEligibleForReload(int id) {
        Param p = findParameter(id);

        return policy.eligibleForReload(p.code, p.region, p.version);
    }

    @Override
    public boolean isEligibleForHotswap(int id) {
        Param p = findParameter(id);

        return policy.eligibleForHotswap(p.code, p.region, p.version);
    }

    private Param findParameter(int id) {
        Parameter p = paramDao.getHeader(id);

        // Ids of zero or less, and ids whose RegionVersion lookup gives null, both fall back to a
        // Param with null region and version.
        if (p.getRegionVersionId() > 0) {
            RegionVersion rv = versionDao.getRegionVersion(p.getRegionVersionId());
            if (rv != null) {
                return new Param(p.getName(), rv.getRegion(), rv.getNumber());
            }
        }

        return new Param(p.getName());
    }

    @Override
    public String toString() {
        return "PolicyBasedReloader[async=" + asyncReloader + "]";
    }

    private record Param(String code, String region, String version) {
        Param(String code) {
            this(code, null, null);
        }

        String uid() {
            return version != null ? code + "@" + version : code;
        }

        @Override
        public String toString() {
            // Nulls print as "null", for example "rates/null/null".
            return code + "/" + region + "/" + version;
        }
    }
}
