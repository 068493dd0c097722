package io.oblevik.runtime.engine.core.prepared;

import java.util.List;

public interface ParamPreparer {

	/**
	 * Prepare the parameter.
	 *
	 * @param uid the unique parameter identifier
	 * @return the prepared parameter
	 */
	PreparedParameter getPreparedParameter(String uid);

	/**
	 * Find the prepared entries.
	 *
	 * @param pid  id of the parameter
	 * @param path path of elements to be retrieved
	 * @return matching prepared entries
	 */
	List<PreparedEntry> findEntries(int pid, String[][] path);
}
