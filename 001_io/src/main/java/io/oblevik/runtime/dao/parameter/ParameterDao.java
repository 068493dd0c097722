/*
 * Declares parameter data access: lookups by name, region and version (optionally with an id),
 * entry search by a two-dimensional array of profile and region coordinates, last-update
 * timestamps with or without archived rows, name lookup from a profile-to-region-codes map, head
 * records and installing a VersionInterceptor.
 */
package io.oblevik.runtime.dao.parameter;

import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.sync.Trackable;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ParameterDao {

    Parameter getParameter(String name, String region, int version);

    Parameter getParameter(String name, String region, int version, int id);

    void fetchAiModel(Parameter param);

    Collection<ParameterEntry> findEntries(int parameterId, String[][] profileRegionCoordinates);

    Date getMaxLastUpdate();

    Date getMaxLastUpdate(boolean includeArchived);

    List<Trackable> getAllLastUpdates(boolean includeArchived);

    List<String> getNamesByRegionsInProfiles(Map<String, List<String>> profileToRegions);

    List<Parameter> getAllHeads();

    Parameter getHeader(int id);

    void setInterceptor(VersionInterceptor interceptor);

}
