/*
 * Keeps external DataSource objects registered under string codes, in registration order, and
 * hands them out by code.
 */
package io.oblevik.runtime.core.extdatasource;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

public class ExternalDataSourceProvider {

	private final Map<String, DataSource> externalDataSourceMap = new LinkedHashMap<>(); 
	
	/**
	 * Returns this so registrations can be chained; registering an existing code replaces its
	 * DataSource.
	 */
	public ExternalDataSourceProvider withExternalDataSource(final String code, DataSource dataSource) {
		externalDataSourceMap.put(code, dataSource);
		return this;
	}
	
	public DataSource getDataSource(String code) {
		// A null code raises an error, while an unknown code just yields null.
		if (code != null) {
			return externalDataSourceMap.get(code);
		} else {
			throw new OblevikRuntimeException("DataSource code not provided");
		}
	}
	
	public boolean hasExternalDataSources() {
		return !externalDataSourceMap.isEmpty();
	}
	
	public Collection<String> listExternalDataSources() {
		// This is the map's live key view, so it reflects registrations made later.
		return externalDataSourceMap.keySet();
	}
}
