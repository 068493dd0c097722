package io.oblevik.runtime.core.datasource;

import io.oblevik.runtime.model.Function;
import io.oblevik.runtime.sync.Trackable;

import java.util.Date;
import java.util.List;

/**
 * Loads functions by code, version and session id, and reports their last update times for change
 * tracking.
 */
public interface FunctionDao {

    Function getFunction(String code, String version, int sid);

    Date getMaxLastUpdate();

    List<Trackable> getAllLastUpdates();

    List<Function> getAllHeads();

    List<String> getArgumentsForFunction(String name);

}
