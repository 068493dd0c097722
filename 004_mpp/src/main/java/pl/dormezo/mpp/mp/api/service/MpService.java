package pl.dormezo.mpp.mp.api.service;

import java.util.Collection;

import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;

/**
 * Picks the elements of a region version for an export.
 */
public interface MpService {

    /**
     * Ids of the published, live parameters of the profile's region version that pass the filter.
     */
    Collection<Integer> getMultiParamToExport(String profileCode, String regionCode, String versionNumber, ParamFilter filter);

    /**
     * Ids of the published, live functions and flows of the profile's region version that pass the
     * filter.
     */
    Collection<Integer> getMultiFunctionToExport(String profileCode, String regionCode, String versionNumber, FunctionFilter filter);
}
