/*
 * Builds the SQL text and bind values for selecting parameter names whose region version is active
 * and unarchived and whose region is unarchived and matches any given profile code and region code
 * pair, returning both as a pair. Each profile becomes one or more OR-joined "(profile_code=? and
 * code in (...))" groups. Region lists over 1000 codes are split into 1000-code chunks, each chunk
 * its own group. Only the very first group is written without a leading " or ", which is why the
 * first profile goes through the append methods separately from the rest.
 */
package io.oblevik.runtime.dao.parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

final class GetNamesByRegionsInProfilesQueryBuilder {

    MutablePair<String, List<Object>> build(Map<String, List<String>> profileToRegions) {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("select $name as paramName from @parameter where regionversion_id in (");
        queryBuilder.append("select rv.id as regionVersionId from @RegionVersion rv inner join @region r on r.id=rv.region_id where rv.active=1 and rv.archive=0 and r.archive=0 and (");
        // Groups follow the map's key iteration order; an empty map fails below at index 0, so at
        // least one entry is required.
        String[] profilesCodes = profileToRegions.keySet().toArray(new String[0]);

        List<Object> queryParams = new ArrayList<>();
        // Every profile's region list is read with size(), so a null list for any key fails with a
        // NullPointerException.
        appendFirst(queryBuilder, profilesCodes[0], profileToRegions.get(profilesCodes[0]), queryParams);

        for (int i = 1; i < profilesCodes.length; i++) {
            String profileCode = profilesCodes[i];
            List<String> regionsCodes = profileToRegions.get(profileCode);
            appendNext(queryBuilder, profileCode, regionsCodes, queryParams);
        }

        // Closes the OR block opened by "and (" at the end of the subquery text.
        queryBuilder.append(")");
        // Closes the "regionversion_id in (" subquery.
        queryBuilder.append(")");

        return new MutablePair<>(queryBuilder.toString(), queryParams);
    }

    private void appendFirst(StringBuilder queryBuilder, String profileCode, List<String> regionsCodes, List<Object> queryParams) {
        // A list of exactly 1000 codes stays as one group; only 1001 or more are partitioned.
        if (regionsCodes.size() > 1000) {
            partitionAndAppendFirst(queryBuilder, profileCode, regionsCodes, queryParams);
            return;
        }

        append(queryBuilder, profileCode, regionsCodes, queryParams);
    }

    private void partitionAndAppendFirst(StringBuilder queryBuilder, String profileCode, List<String> regionsCodes, List<Object> queryParams) {
        // Chunks keep list order; for example 2500 codes give chunks of 1000, 1000 and 500, so
        // three groups and six bind entries.
        List<List<String>> partitions = ListUtils.partition(regionsCodes, 1000);
        // Only the first chunk may lack " or ", since it may be the first group in the whole
        // query.
        List<String> firstPartition = partitions.get(0);
        append(queryBuilder, profileCode, firstPartition, queryParams);

        for (int i = 1; i < partitions.size(); i++) {
            List<String> partition = partitions.get(i);
            appendOr(queryBuilder, profileCode, partition, queryParams);
        }
    }

    private void appendNext(StringBuilder queryBuilder, String profileCode, List<String> regionsCodes, List<Object> queryParams) {
        if (regionsCodes.size() > 1000) {
            partitionAndAppendNext(queryBuilder, profileCode, regionsCodes, queryParams);
            return;
        }

        appendOr(queryBuilder, profileCode, regionsCodes, queryParams);
    }

    private void partitionAndAppendNext(StringBuilder queryBuilder, String profileCode, List<String> regionsCodes, List<Object> queryParams) {
        // Later profiles already follow a group, so every chunk here is OR-joined.
        List<List<String>> partitions = ListUtils.partition(regionsCodes, 1000);

        for (List<String> partition : partitions) {
            appendOr(queryBuilder, profileCode, partition, queryParams);
        }
    }

    private void append(StringBuilder queryBuilder, String profileCode, List<String> regionsCodes, List<Object> queryParams) {
        queryBuilder.append("(r.profile_code=? and r.code in (" + StringUtils.repeat("?", ",", regionsCodes.size()) + "))");
        queryParams.add(profileCode);
        // The codes go in as a single Object[] entry, so each group adds two entries to
        // queryParams while its SQL holds one placeholder per code plus one for the profile.
        queryParams.add(regionsCodes.toArray());
    }

    private void appendOr(StringBuilder queryBuilder, String profileCode, List<String> regionsCodes, List<Object> queryParams) {
        queryBuilder.append(" or (r.profile_code=? and r.code in (" + StringUtils.repeat("?", ",", regionsCodes.size()) + "))");
        queryParams.add(profileCode);
        queryParams.add(regionsCodes.toArray());
    }
}
