/*
 * Answers system version queries from the SystemVersionCache first. On a miss it loads the ids
 * from VersionDao and stores them in the cache before returning them. Later calls with the same
 * profile code and omitted set then skip the DAO until that profile is invalidated.
 */
package io.oblevik.runtime.version.system;

import io.oblevik.runtime.core.datasource.VersionDao;

import jakarta.validation.constraints.NotNull;

import java.util.SortedSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class SystemVersionProviderImpl implements SystemVersionProvider {

    private final SystemVersionCache systemVersionCache;
    private final VersionDao dao;

    @Override
    public SortedSet<Integer> get(@NotNull String profileCode, @NotNull SortedSet<Integer> versionIdsToOmit) {
        return systemVersionCache.get(profileCode, versionIdsToOmit).orElseGet(() -> getFromDB(profileCode, versionIdsToOmit));
    }

    private SortedSet<Integer> getFromDB(String profileCode, SortedSet<Integer> versionIdsToOmit) {
        log.debug("cache hit miss, getting system versions for profile code:{} from db", profileCode);
        SortedSet<Integer> systemVersions = dao.getSystemVersions(profileCode, versionIdsToOmit);
        // The omitted set becomes part of the cache key, so callers must not change it after this
        // call.
        systemVersionCache.put(profileCode, versionIdsToOmit, systemVersions);
        return systemVersions;
    }
}
