/*
 * Prefetch strategy whose codes are the parameter names the DAO returns for the given map of
 * profiles to regions. The lookup runs each time prefetch starts, not at construction.
 */
package io.oblevik.runtime.prefetch;

import io.oblevik.runtime.dao.parameter.ParameterDao;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ParametersByRegionsPrefetchStrategy extends AbstractPrefetchStrategy {

    private final ParameterDao parameterJdbcDao;
    private final Map<String, List<String>> profileToRegions;

    public ParametersByRegionsPrefetchStrategy(Initializer initializer, ParameterDao parameterJdbcDao, Map<String, List<String>> profileToRegions) {
        super(initializer);
        this.parameterJdbcDao = parameterJdbcDao;
        this.profileToRegions = profileToRegions;
    }

    @Override
    protected List<String> getCodes() {
        return parameterJdbcDao.getNamesByRegionsInProfiles(profileToRegions);
    }
}
