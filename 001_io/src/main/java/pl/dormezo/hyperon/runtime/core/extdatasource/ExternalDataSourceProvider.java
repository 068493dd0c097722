package pl.dormezo.hyperon.runtime.core.extdatasource;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Service providing DataSource objects based on passed code
 */
public class ExternalDataSourceProvider {

    private final Map<String, DataSource> externalDataSourceMap = new LinkedHashMap<>();

    /**
     * Adds an external data source to the map with the provided code.
     *
     * @param code       the code for the external data source
     * @param dataSource the external data source to be added
     * @return the ExternalDataSourceProvider object
     */
    public ExternalDataSourceProvider withExternalDataSource(String code, DataSource dataSource) {
        externalDataSourceMap.put(code, dataSource);
        return this;
    }

    /**
     * Returns the dataSource with the specified code.
     *
     * @param code the code of the dataSource
     * @return the dataSource with the specified code, or null if not found
     * @throws HyperonRuntimeException if the code is null
     */
    public DataSource getDataSource(String code) {
        if (code != null) {
            return externalDataSourceMap.get(code);
        } else {
            throw new HyperonRuntimeException("DataSource code not provided");
        }
    }

    /**
     * Checks if there are any external data sources.
     *
     * @return true if there are external data sources, false otherwise
     */
    public boolean hasExternalDataSources() {
        return !externalDataSourceMap.isEmpty();
    }

    /**
     * Retrieves a collection of the identifiers of all external data sources available.
     *
     * @return a Collection of String representing the identifiers of all external data sources available
     */
    public Collection<String> listExternalDataSources() {
        return externalDataSourceMap.keySet();
    }

}
