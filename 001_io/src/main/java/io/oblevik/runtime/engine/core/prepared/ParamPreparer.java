package io.oblevik.runtime.engine.core.prepared;

import java.util.List;

public interface ParamPreparer {

	/**
	 * Prepare the parameter.
	 *
	 * @param id the unique parameter identifier
	 * @return the prepared parameter
	 */
	PreparedParameter getPreparedParameter(String id);

	/**
	 * Find the prepared entries.
	 *
	 * @param forLevel find elements after this level.
	 * @param path     path of elements to be retrieved
	 * @return matching prepared entries
	 */
	List<PreparedEntry> findEntries(int forLevel, String[][] path);
}
