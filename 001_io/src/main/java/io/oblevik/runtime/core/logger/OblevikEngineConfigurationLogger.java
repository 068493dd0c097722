/*
 * Builds a startup banner describing how an engine instance and its factory are configured, then
 * hands it to a printer. logConfiguration creates a map from section title to key/value entries,
 * and each add method reads settings from the factory, the engine or static registries and puts
 * one section. Some sections are added only when their source object is present. The custom
 * plugins and dialect steps catch their own exceptions and log them at debug level. Database and
 * external datasource details come from calling JDBC pool getters by reflection, because the plain
 * DataSource interface has no URL or user accessor.
 */
package io.oblevik.runtime.core.logger;

import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.core.OblevikEngineImpl;
import io.oblevik.runtime.core.WatchersConfig;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.core.datasource.database.OblevikDbDataSource;
import io.oblevik.runtime.core.extdatasource.ExternalDataSourceProvider;
import io.oblevik.runtime.diagnostic.flush.DiagnosticFlushConfig;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueue;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.RuntimeDialect;
import io.oblevik.runtime.sql.dialect.DefaultDialect;
import io.oblevik.runtime.version.RuntimeVersionResolver;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Collects the engine and factory settings into named sections and hands them to
 * OblevikBannerPrinter, which prints them as one banner. This class only reads configuration and
 * changes nothing.
 */
@Slf4j
@RequiredArgsConstructor
public class OblevikEngineConfigurationLogger {

    /**
     * Returned by the reflective extractors when a getter is missing, fails or returns null, so
     * the banner shows a marker instead of dropping the entry.
     */
    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Supplies nearly every setting shown; the engine below is read only for its instance ID and
     * name.
     */
    private final OblevikEngineFactory factory;
    private final OblevikEngineImpl engine;

    /**
     * Sections are put into the map in this call order. addRuntimeSection also adds the cache,
     * function, performance, watcher and plugin sections, so those are inserted before the
     * diagnostic section.
     */
    public void logConfiguration() {
        OblevikBannerPrinter printer = new OblevikBannerPrinter();
        Map<String, Map<String, Object>> sections = OblevikBannerPrinter.createSections();

        addRuntimeSection(sections);
        addDiagnosticSection(sections);
        addDatabaseSection(sections);
        addDatabaseDialectSection(sections);
        addExternalDatasourceSection(sections);

        printer.printBanner(sections);
    }

    /**
     * The username is added only when developer mode is on. The reload policy is shown by its
     * simple class name, or as "None" when the factory has none.
     */
    private void addRuntimeSection(Map<String, Map<String, Object>> sections) {
        Map<String, Object> runtimeSection = OblevikBannerPrinter.createSection();
        runtimeSection.put("Instance ID", engine.getInstanceId());
        runtimeSection.put("Instance name", engine.getInstanceName());
        runtimeSection.put("Version", RuntimeVersionResolver.resolve());
        runtimeSection.put("Developer mode", factory.isDeveloperMode());
        if (factory.isDeveloperMode()) {
            runtimeSection.put("Developer username", factory.getUsername());
        }
        runtimeSection.put("Value never null", factory.isValueNeverNull());
        runtimeSection.put("AI model source enabled", factory.isAiModelEnabled());
        runtimeSection.put("Reload policy", factory.getReloadPolicy() != null ? factory.getReloadPolicy().getClass().getSimpleName() : "None");

        sections.put("Oblevik Runtime Config", runtimeSection);

        addCacheConfigurationSection(sections);
        addFunctionConfigurationSection(sections);
        addPerformanceAndConcurrencySection(sections);
        addWatchersConfigurationSection(sections);
        addCustomPluginsSection(sections);
        // runtimeSection is already stored in sections, and the same map object is changed here.
        // These entries therefore still show up under "Oblevik Runtime Config".
        addAttributeInterceptorAndWatcherListenerSection(runtimeSection);
    }

    /**
     * Uses fully qualified class names, unlike the reload policy entry. Each entry is left out
     * when its factory getter returns null.
     */
    private void addAttributeInterceptorAndWatcherListenerSection(Map<String, Object> runtimeSection) {
        if (factory.getAttributeInterceptor() != null) {
            runtimeSection.put("Attribute interceptor", factory.getAttributeInterceptor().getClass().getName());
        }

        if (factory.getWatcherEventListener() != null) {
            runtimeSection.put("Watcher event listener", factory.getWatcherEventListener().getClass().getName());
        }
    }

    /**
     * The section is added only for a non-null, non-empty plugin map. Keys are sorted before
     * joining, so keys {"b", "a"} show as count 2 and "a, b". Any exception from the factory is
     * logged at debug level and the section is skipped.
     */
    private void addCustomPluginsSection(Map<String, Map<String, Object>> sections) {
        try {
            Map<String, Object> plugins = factory.getCustomPlugins();
            if (plugins != null && !plugins.isEmpty()) {
                Map<String, Object> pluginsSection = OblevikBannerPrinter.createSection();
                pluginsSection.put("Plugins count", plugins.size());
                pluginsSection.put("Configured plugins", String.join(", ", plugins.keySet().stream().sorted().toList()));
                sections.put("Custom plugins", pluginsSection);
            }
        } catch (Exception e) {
            log.debug("Could not load custom plugins", e);
        }
    }

    /**
     * This section is always added with at least the profiler flag. Queue entries appear only when
     * a queue exists, and retry entries only when a flush config exists.
     */
    private void addDiagnosticSection(Map<String, Map<String, Object>> sections) {
        Map<String, Object> diagnosticSection = OblevikBannerPrinter.createSection();
        diagnosticSection.put("Profiler enabled", factory.isProfilerEnabled());

        DiagnosticQueue queue = factory.getDiagnosticQueue();
        if (queue != null) {
            diagnosticSection.put("Queue capacity", queue.getConfig().getCapacity());
            diagnosticSection.put("Queue overflow strategy", queue.getConfig().getOverflowStrategy());
            diagnosticSection.put("Queue batch size", queue.getConfig().getBatchSize());
        }

        DiagnosticFlushConfig flushConfig = factory.getDiagnosticFlushConfig();
        if (flushConfig != null) {
            diagnosticSection.put("Flush retry max attempts", flushConfig.getMaxAttempts());
            diagnosticSection.put("Flush retry backoff (seconds)", flushConfig.getRetryBackoffSeconds());
        }

        sections.put("Diagnostics", diagnosticSection);
    }

    /**
     * If the factory has no watchers config, the whole section is skipped, including the auto
     * start flag, which comes from the factory itself. Each per-watcher config is dereferenced
     * without a null check, so every one of these getters must return an object, or the exception
     * escapes logConfiguration.
     */
    private void addWatchersConfigurationSection(Map<String, Map<String, Object>> sections) {
        WatchersConfig watchersConfig = factory.getWatchersConfig();

        if (watchersConfig != null) {
            Map<String, Object> watchersSection = OblevikBannerPrinter.createSection();

            watchersSection.put("Auto start watchers", factory.isAutoStartWatchers());
            watchersSection.put("Param watcher pause (seconds)", watchersConfig.getParamWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Function watcher pause (seconds)", watchersConfig.getFunctionWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Domain watcher pause (seconds)", watchersConfig.getDomainWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Version watcher pause (seconds)", watchersConfig.getVersionWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Profile watcher pause (seconds)", watchersConfig.getProfileWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("User region version watcher pause (seconds)", watchersConfig.getUserRegionVersionWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Schedule watcher pause (seconds)", watchersConfig.getScheduleRuntimeWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Refresh watcher pause (seconds)", watchersConfig.getRefreshWatcherConfig().getWatcherPauseSeconds());
            watchersSection.put("Dev mode watcher pause (seconds)", watchersConfig.getDevModeWatcherConfig().getWatcherPauseSeconds());

            sections.put("Watchers", watchersSection);
        }
    }

    /**
     * Always added; the values are printed as the factory returns them, with no unit conversion.
     */
    private void addPerformanceAndConcurrencySection(Map<String, Map<String, Object>> sections) {
        Map<String, Object> performanceSection = OblevikBannerPrinter.createSection();
        performanceSection.put("Max concurrent loads", factory.getMaxConcurrentLoads());
        performanceSection.put("Max idle time", factory.getMaxIdleTime());
        performanceSection.put("Normalize matcher cells for external source", factory.isNormalizeMatcherCellsForExternalSource());

        sections.put("Performance & Concurrency", performanceSection);
    }

    /**
     * Always added; shows argument type checking, the log level cache TTL, Groovy indy compilation
     * and Python support.
     */
    private void addFunctionConfigurationSection(Map<String, Map<String, Object>> sections) {
        Map<String, Object> functionSection = OblevikBannerPrinter.createSection();
        functionSection.put("Validate function arguments data types", factory.isValidateFunctionArgumentsDataTypes());
        functionSection.put("Function log level cache TTL", factory.getFunctionLogLevelCacheTTL());
        functionSection.put("Groovy indy compilation", factory.isGroovyIndyCompilation());
        functionSection.put("Python enabled", factory.isSupportedPython());

        sections.put("Function Configuration", functionSection);
    }

    /**
     * Always added; the four sizes are printed as raw numbers, next to the domain cache flag.
     */
    private void addCacheConfigurationSection(Map<String, Map<String, Object>> sections) {
        Map<String, Object> cacheSection = OblevikBannerPrinter.createSection();
        cacheSection.put("Domain cache enabled", factory.isEnableDomainCache());
        cacheSection.put("Date cache size", factory.getDateCacheSize());
        cacheSection.put("Number cache size", factory.getNumberCacheSize());
        cacheSection.put("Splitter cache size", factory.getSplitterCacheSize());
        cacheSection.put("Between matcher cache size", factory.getBetweenMatcherCacheSize());

        sections.put("Cache Configuration", cacheSection);
    }

    /**
     * Only an OblevikDbDataSource yields URL, username and schema, and a null schema is shown as
     * an empty string. Any other source is shown only by its simple class name. Additional banner
     * properties are put last, so a property named "Url" would replace the extracted URL.
     */
    private void addDatabaseSection(Map<String, Map<String, Object>> sections) {
        Map<String, Object> databaseSection = OblevikBannerPrinter.createSection();

        OblevikDataSource dataSource = factory.getOblevikDataSource();

        if (dataSource instanceof OblevikDbDataSource dbDataSource) {
            DataSource ds = dbDataSource.getDataSource();

            String jdbcUrl = extractJdbcUrl(ds);
            if (jdbcUrl != null) {
                databaseSection.put("Url", jdbcUrl);
            }

            String username = extractUsername(ds);
            if (username != null) {
                databaseSection.put("Username", username);
            }

            String schema = dbDataSource.getDbSchema();
            databaseSection.put("Schema", schema != null ? schema : "");
        } else {
            // The data source is dereferenced here, so the factory must return a non-null one.
            databaseSection.put("Type", dataSource.getClass().getSimpleName());
        }

        factory.getAdditionalBannerProperties().forEach(databaseSection::put);

        sections.put("Database", databaseSection);
    }

    /**
     * getMethod finds only public methods, including inherited ones. A missing method, a failing
     * call, or a null data source (the NPE from getClass is caught) all give N/A.
     */
    private String extractJdbcUrl(DataSource dataSource) {
        try {
            Method getJdbcUrl = dataSource.getClass().getMethod("getJdbcUrl");
            Object url = getJdbcUrl.invoke(dataSource);
            return url != null ? url.toString() : NOT_AVAILABLE;
        } catch (Exception e) {
            log.debug("Could not extract JDBC URL from DataSource", e);
            return NOT_AVAILABLE;
        }
    }

    /**
     * Tries getUsername first and falls back to getUser only when that lookup or call throws. If
     * getUsername exists but returns null, the result is N/A and getUser is never tried.
     */
    private String extractUsername(DataSource dataSource) {
        try {
            Method getUsername = dataSource.getClass().getMethod("getUsername");
            Object username = getUsername.invoke(dataSource);
            return username != null ? username.toString() : NOT_AVAILABLE;
        } catch (Exception e) {
            log.debug("Could not extract username from DataSource", e);
        }

        try {
            Method getUser = dataSource.getClass().getMethod("getUser");
            Object username = getUser.invoke(dataSource);
            return username != null ? username.toString() : NOT_AVAILABLE;
        } catch (Exception e) {
            log.debug("Could not extract user from DataSource", e);
            return NOT_AVAILABLE;
        }
    }

    /**
     * The dialect comes from a static registry, and a null dialect adds no section. The section is
     * put into the map only after every entry is built, so an exception midway leaves no partial
     * section. The exception is logged at debug level.
     */
    private void addDatabaseDialectSection(Map<String, Map<String, Object>> sections) {
        try {
            DialectTemplate dialectTemplate = DialectRegistry.getDialectTemplate();
            RuntimeDialect dialect = dialectTemplate.getDialect();
            if (dialect == null) {
                return;
            }

            Map<String, Object> dialectSection = OblevikBannerPrinter.createSection();
            dialectSection.put("Dialect class name", dialect.getClass().getName());
            dialectSection.put("JDBC driver class", dialect.jdbcDriverClassName());
            dialectSection.put("Hibernate dialect", dialect.hibernateDialect());
            // The banner shows whatever query text the dialect builds for the literal name
            // "[seq]".
            dialectSection.put("Select from sequence query", dialect.selectFromSequence("[seq]"));
            dialectSection.put("Validation query", dialect.validationQuery());
            // Only DefaultDialect exposes alias maps, which are printed with their toString form.
            if (dialect instanceof DefaultDialect defaultDialect) {
                dialectSection.put("Column name replacements", defaultDialect.getColumnAliases().toString());
                dialectSection.put("Table  name replacements", defaultDialect.getTableAliases().toString());
            }
            sections.put("Database dialect", dialectSection);
        } catch (Exception e) {
            log.debug("Could not extract dialect information", e);
        }
    }

    /**
     * Skipped when there is no provider or it reports no external sources. Keys embed each name,
     * so a source named "reporting" yields "Datasource reporting URL". A duplicate name overwrites
     * the earlier entries, and the name list is iterated twice, once to join it and once to read
     * each data source.
     */
    private void addExternalDatasourceSection(Map<String, Map<String, Object>> sections) {
        ExternalDataSourceProvider externalDataSourceProvider = factory.getExternalDataSourceProvider();
        if (externalDataSourceProvider == null || !externalDataSourceProvider.hasExternalDataSources()) {
            return;
        }

        Map<String, Object> externalDsSection = OblevikBannerPrinter.createSection();
        Collection<String> datasourceNames = externalDataSourceProvider.listExternalDataSources();
        externalDsSection.put("Configured external datasource's names", String.join(", ", datasourceNames));
        for (String dsName : datasourceNames) {
            DataSource ds = externalDataSourceProvider.getDataSource(dsName);
            String url = extractJdbcUrl(ds);
            if (url != null) {
                externalDsSection.put("Datasource " + dsName + " URL", url);
            }
            String username = extractUsername(ds);
            if (username != null) {
                externalDsSection.put("Datasource " + dsName + " username", username);
            }
        }
        sections.put("External datasource", externalDsSection);
    }
}
