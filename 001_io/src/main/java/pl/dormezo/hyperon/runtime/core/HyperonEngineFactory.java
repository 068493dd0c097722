/*
 * Builds and wires a runtime parameter engine (HyperonEngineImpl) over a JDBC DataSource.
 * setDataSource creates the DAOs and the version, schedule and user-region components, all sharing
 * one ConnectionInterceptor, while the setters only record options. create() then builds caches,
 * providers, script invokers, the core ParamEngine, the domain cache, script globals, initializers
 * and a reloader, optionally starts background watchers, and launches asynchronous prefetch.
 * Created components stay in fields, so the public watcher methods and getters reuse the same
 * instances and need create() to have run first. Calls go in order: data source, setters,
 * create(), then destroy() to close the reloader and stop every watcher.
 */
package pl.dormezo.hyperon.runtime.core;

import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.cache.MapFunctionCache;
import org.tordetra.engine.cache.MapPreparedParamCache;
import org.tordetra.engine.config.ParamEngineConfig;
import org.tordetra.engine.config.ParamEngineConfigBuilder;
import org.tordetra.engine.config.ParamEngineFactory;
import org.tordetra.engine.core.ParamEngine;
import org.tordetra.engine.core.ParamEngineRuntimeConfig;
import org.tordetra.engine.core.TordeTraEngine;
import org.tordetra.engine.core.function.FunctionCache;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.ext.FunctionInvokerInterceptor;
import org.tordetra.engine.matchers.BetweenMatcher;
import org.tordetra.engine.types.date.DateType;
import org.tordetra.engine.types.date.LocalDateType;
import org.tordetra.engine.types.datetime.DatetimeType;
import org.tordetra.engine.types.datetime.LocalDateTimeType;
import org.tordetra.engine.types.number.NumberType;
import org.tordetra.engine.types.string.StringType;
import org.tordetra.engine.util.Printer;

import pl.dormezo.hyperon.runtime.cache.ProfileCache;
import pl.dormezo.hyperon.runtime.cache.ProfileProvider;
import pl.dormezo.hyperon.runtime.cache.UserRegionVersionCache;
import pl.dormezo.hyperon.runtime.cache.UserRegionVersionProvider;
import pl.dormezo.hyperon.runtime.constants.FunctionCode;
import pl.dormezo.hyperon.runtime.core.domain.AttributeInterceptor;
import pl.dormezo.hyperon.runtime.core.domain.AttributeValueProvider;
import pl.dormezo.hyperon.runtime.core.domain.AttributeValueResolver;
import pl.dormezo.hyperon.runtime.core.domain.DomainCache;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheManager;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCache;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCacheManager;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCacheProvider;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainRefreshController;
import pl.dormezo.hyperon.runtime.core.domain.MpUserSessionProvider;
import pl.dormezo.hyperon.runtime.core.domain.WatcherDomainCacheManager;
import pl.dormezo.hyperon.runtime.core.extdatasource.ExternalDataSourceProvider;
import pl.dormezo.hyperon.runtime.core.factory.EffectiveVersionFactory;
import pl.dormezo.hyperon.runtime.core.factory.SystemVersionFactory;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.DeveloperModeInterceptor;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.RuntimeVersionInterceptor;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.VersionInterceptor;
import pl.dormezo.hyperon.runtime.dao.DevModeJdbcDao;
import pl.dormezo.hyperon.runtime.dao.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.dao.FunctionJdbcDao;
import pl.dormezo.hyperon.runtime.dao.SessionJdbcDao;
import pl.dormezo.hyperon.runtime.dao.VersionJdbcDao;
import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.hyperon.runtime.dao.parameter.ParameterJdbcDao;
import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.dao.util.StdConnectionInterceptor;
import pl.dormezo.hyperon.runtime.decoder.MpDecodingStrategy;
import pl.dormezo.hyperon.runtime.dev.DevModePerspective;
import pl.dormezo.hyperon.runtime.dev.DevModeProvider;
import pl.dormezo.hyperon.runtime.dev.DevModeUserProvider;
import pl.dormezo.hyperon.runtime.evict.DefaultIdleChecker;
import pl.dormezo.hyperon.runtime.evict.IdleChecker;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.function.FunctionInvocationInterceptor;
import pl.dormezo.hyperon.runtime.function.argument.FunctionArgumentDataTypeValidator;
import pl.dormezo.hyperon.runtime.function.log.FunctionLogLevelCache;
import pl.dormezo.hyperon.runtime.function.log.FunctionLoggerCreator;
import pl.dormezo.hyperon.runtime.function.log.LogListener;
import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.PropFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.PythonFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.RhinoFunctionInvoker;
import pl.dormezo.hyperon.runtime.level.OutputLevelArraySeparator;
import pl.dormezo.hyperon.runtime.matcher.ContainsAllMatcher;
import pl.dormezo.hyperon.runtime.matcher.ContainsAnyMatcher;
import pl.dormezo.hyperon.runtime.matcher.ContainsNoneMatcher;
import pl.dormezo.hyperon.runtime.matcher.InMatcher;
import pl.dormezo.hyperon.runtime.matcher.LikeMatcher;
import pl.dormezo.hyperon.runtime.matcher.NotInMatcher;
import pl.dormezo.hyperon.runtime.matcher.RegexMatcher;
import pl.dormezo.hyperon.runtime.prefetch.FunctionInitializerImpl;
import pl.dormezo.hyperon.runtime.prefetch.Initializer;
import pl.dormezo.hyperon.runtime.prefetch.ParamInitializerImpl;
import pl.dormezo.hyperon.runtime.prefetch.ParametersByRegionsPrefetchStrategy;
import pl.dormezo.hyperon.runtime.prefetch.PrefetchStrategy;
import pl.dormezo.hyperon.runtime.prefetch.PrefetchStrategyAsyncExecutor;
import pl.dormezo.hyperon.runtime.prefetch.SimplePrefetchStrategy;
import pl.dormezo.hyperon.runtime.provider.MpFunctionProvider;
import pl.dormezo.hyperon.runtime.provider.MpParameterProvider;
import pl.dormezo.hyperon.runtime.provider.MpPropFunctionProvider;
import pl.dormezo.hyperon.runtime.provider.MpScheduleProvider;
import pl.dormezo.hyperon.runtime.provider.external.ExtSqlExecutor;
import pl.dormezo.hyperon.runtime.reload.AsyncReloader;
import pl.dormezo.hyperon.runtime.reload.DefaultReloader;
import pl.dormezo.hyperon.runtime.reload.NoneReloadPolicy;
import pl.dormezo.hyperon.runtime.reload.NopReloader;
import pl.dormezo.hyperon.runtime.reload.ReloadPolicy;
import pl.dormezo.hyperon.runtime.reload.Reloader;
import pl.dormezo.hyperon.runtime.rhino.RhinoDate;
import pl.dormezo.hyperon.runtime.rhino.RhinoDomain;
import pl.dormezo.hyperon.runtime.rhino.RhinoHyperon;
import pl.dormezo.hyperon.runtime.rhino.RhinoMath;
import pl.dormezo.hyperon.runtime.rhino.RhinoStr;
import pl.dormezo.hyperon.runtime.rhino.RhinoType;
import pl.dormezo.hyperon.runtime.rhino.RhinoUtil;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sync.BaseWatcher;
import pl.dormezo.hyperon.runtime.sync.DevModeWatcher;
import pl.dormezo.hyperon.runtime.sync.DomainRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.DomainWatcherConfig;
import pl.dormezo.hyperon.runtime.sync.FunctionRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.ParamRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.ProfileRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.RefreshRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.ScheduleRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.UserRegionVersionRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.VersionRuntimeWatcher;
import pl.dormezo.hyperon.runtime.sync.WatcherConfig;
import pl.dormezo.hyperon.runtime.sync.event.WatcherEventListener;
import pl.dormezo.hyperon.runtime.type.BooleanType;
import pl.dormezo.hyperon.runtime.type.IntegerType;
import pl.dormezo.hyperon.runtime.type.TypesDto;
import pl.dormezo.hyperon.runtime.version.system.SystemVersionCache;
import pl.dormezo.hyperon.runtime.version.system.SystemVersionProvider;

/**
 * Factory of {@link HyperonEngine} implementation, fully configurable one.
 */
@Deprecated
public class HyperonEngineFactory {

    private static final Logger log = LoggerFactory.getLogger(HyperonEngineFactory.class);

    /**
     * Order of the function repository supplying property functions.
     */
    private static final int PROP_REPO_ORDER = 110;

    /**
     * Order of the function repository supplying regular (java) functions.
     */
    private static final int JAVA_REPO_ORDER = 120;

    /**
     * Default delay (in seconds) before watchers start.
     */
    private static final int WATCHER_DEFAULT_START_DELAY = 10;

    /**
     * Default pause (in seconds) between watcher runs.
     */
    private static final int WATCHER_DEFAULT_PAUSE = 3;

    /**
     * Default pause (in seconds) after a watcher error.
     */
    private static final int WATCHER_DEFAULT_RECOVERY = 30;

    /**
     * Default pause (in seconds) of the schedule watcher.
     */
    private static final int SCHEDULE_WATCHER_PAUSE = 10;

    /**
     * Default domain-cache lifespan handed to the domain watcher through
     * DomainWatcherConfig.invalidate in create(); the 24 is counted in the unit on the next line,
     * which comes from DomainWatcherConfig.
     */
    private static final int WATCHER_DOMAIN_DEFAULT_CACHE_LIFESPAN_VALUE = 24;
    private static final TemporalUnit WATCHER_DOMAIN_DEFAULT_CACHE_LIFESPAN_UNIT = DomainWatcherConfig.DEFAULT_LIFESPAN_IN_CACHE_UNIT;

    // --- factory setup fields ---

    private DataSource dataSource;
    /**
     * Applied only when DialectRegistry has no dialect yet; when null,
     * DialectRegistry.DEFAULT_DIALECT is used instead.
     */
    private String dialect;

    /**
     * Passed to the HyperonEngineImpl constructor and logged when create() runs.
     */
    private boolean valueNeverNull = true;
    /**
     * When false, create() starts no watchers, including the developer-mode watcher; the public
     * start methods can then be called by hand after create().
     */
    private boolean autoStartWatchers = true;
    /**
     * Decides whether create() wires the domain cache manager, whether scripts get the DOMAIN
     * global, and whether startDomainWatcher starts anything. The DomainCache object itself is
     * created and handed to the engine either way.
     */
    private boolean enableDomainCache = true;
    /**
     * Handed to MpParameterProvider when create() builds it; changing it afterwards does not reach
     * that provider.
     */
    private int maxConcurrentLoads = 3;

    @Deprecated
    private boolean refreshOnlyViaWatcher = true;

    /**
     * Given to the domain cache; in developer mode create() replaces it with a DevModeUserProvider
     * for the configured username, so a value set here is then not used.
     */
    private MpUserSessionProvider sessionProvider;

    /**
     * Plain copies of the watcher timings; create() builds the shared config of the domain,
     * version, profile, user-region and dev-mode watchers from these values at call time.
     */
    private int watcherStartDelaySeconds = WATCHER_DEFAULT_START_DELAY;
    private int watcherPauseSeconds = WATCHER_DEFAULT_PAUSE;
    private int watcherErrorPauseSeconds = WATCHER_DEFAULT_RECOVERY;
    /**
     * Read when startScheduleWatcher runs; the refresh watcher config below captured the default
     * once and does not follow this field.
     */
    private int scheduleWatcherPauseSeconds = SCHEDULE_WATCHER_PAUSE;
    /**
     * Together with the unit below, fed to DomainWatcherConfig.invalidate in create().
     */
    private int domainWatcherInvalidateTime = WATCHER_DOMAIN_DEFAULT_CACHE_LIFESPAN_VALUE;
    private TemporalUnit domainWatcherInvalidateTimeUnit = WATCHER_DOMAIN_DEFAULT_CACHE_LIFESPAN_UNIT;
    /**
     * Arguments are delay, pause and error seconds, the same order create() uses for its own
     * WatcherConfig: start after 15 s, run every 10 s, wait 30 s after an error. Only
     * setRefreshWatcherConfig replaces it.
     */
    private WatcherConfig refreshWatcherConfig = new WatcherConfig(15, SCHEDULE_WATCHER_PAUSE, 30);
    /**
     * The delay, pause and error setters also update this object; the force interval is 3 * 20 =
     * 60 seconds unless setWatcherForceSyncSeconds changes it.
     */
    private WatcherConfig paramWatcherConfig = new WatcherConfig()
            .delay(WATCHER_DEFAULT_START_DELAY)
            .pause(WATCHER_DEFAULT_PAUSE)
            .error(WATCHER_DEFAULT_RECOVERY)
            .force(3 * 20);
    /**
     * Same timings as the param watcher but with no force interval; setWatcherForceSyncSeconds
     * does not touch it.
     */
    private WatcherConfig functionWatcherConfig = new WatcherConfig()
            .delay(WATCHER_DEFAULT_START_DELAY)
            .pause(WATCHER_DEFAULT_PAUSE)
            .error(WATCHER_DEFAULT_RECOVERY);

    // --- created components, data access ---

    private ParameterJdbcDao paramDao;
    private FunctionJdbcDao functionDao;
    private ExternalStorageDao externalStorageDao;
    private VersionJdbcDao versionDao;
    private SessionJdbcDao sessionDao;
    /**
     * Assigned by the two-argument constructor before setDataSource runs; if still null there, a
     * StdConnectionInterceptor is created. Every DAO, the external SQL executor, the parameter
     * provider and the dev-mode DAO share this one instance.
     */
    private ConnectionInterceptor connectionInterceptor;

    // --- created components, param engine related ---

    private MpParameterProvider parameterProvider;
    private MpFunctionProvider functionProvider;
    private MpPropFunctionProvider propFunctionProvider;

    /**
     * These four invokers are rebuilt on each create() call and registered with the engine under
     * the names "prop", "rhino", "groovy" and "python".
     */
    private PropFunctionInvoker propFunctionInvoker;
    private RhinoFunctionInvoker rhinoFunctionInvoker;
    private GroovyFunctionInvoker groovyFunctionInvoker;
    /**
     * Stays null unless supportedPython was true when create() ran.
     */
    private PythonFunctionInvoker pythonFunctionInvoker;

    /**
     * Created in setDataSource and given to ParameterJdbcDao; create() hands it the new engine
     * only when it has none yet.
     */
    private MpDecodingStrategy decodingStrategy;
    /**
     * If still null at create(), a StdFunctionInterceptor bound to the new engine is used; it is
     * installed only on a TordeTraEngine.
     */
    private FunctionInvokerInterceptor levelCreatorInterceptor;

    /**
     * Read once, when create() builds the Groovy invoker.
     */
    private boolean groovySecured;
    private boolean supportedPython;
    /**
     * A non-empty list switches the Python invoker to invokerWithExtraModules.
     */
    private List<String> sharedModules;

    // --- created components, domain cache related ---

    private DomainRuntimeWatcher domainRuntimeWatcher;

    /**
     * When all three are set by redefineDomainCache before create(), setupDomainCacheComponent
     * keeps them and only swaps the attribute value provider; otherwise the provider and manager
     * are built there.
     */
    private MpDomainCacheProvider domainCacheProvider;
    private DomainCacheJdbcDao domainCacheJdbcDao;
    private DomainCacheManager domainCacheManager;
    private DomainCache domainCache;

    /**
     * The profile cache is shared by ProfileProvider, which reads it, and ProfileRuntimeWatcher,
     * which refreshes it.
     */
    private ProfileCache profileCache;
    private ProfileProvider profileProvider;

    /**
     * Shared by UserRegionVersionProvider, the version watcher and the user-region watcher, so a
     * refresh by either watcher is seen by the provider.
     */
    private UserRegionVersionCache userRegionVersionCache;
    private UserRegionVersionProvider userRegionVersionProvider;

    /**
     * Watcher references are kept so destroy() can stop them; each stays null until its start
     * method runs.
     */
    private ParamRuntimeWatcher paramRuntimeWatcher;
    /**
     * The same cache instance goes to the engine config and to the param, version and refresh
     * watchers.
     */
    private PreparedParamCache preparedParamCache;
    private FunctionRuntimeWatcher functionRuntimeWatcher;
    private FunctionCache functionCache;
    private VersionRuntimeWatcher versionRuntimeWatcher;
    private ProfileRuntimeWatcher profileRuntimeWatcher;
    private UserRegionVersionRuntimeWatcher userRegionVersionRuntimeWatcher;
    /**
     * Starts as a RuntimeVersionInterceptor in create(); developer mode replaces it with a
     * DeveloperModeInterceptor before the engine is built, and the same instance is set on
     * paramDao.
     */
    private VersionInterceptor versionInterceptor;
    private EffectiveVersionResolver effectiveVersionResolver;
    private MpScheduleProvider scheduleProvider;
    private ScheduleRuntimeWatcher scheduleRuntimeWatcher;
    private RefreshRuntimeWatcher refreshRuntimeWatcher;

    /**
     * Read in create(): with developerMode true, username feeds the dev-mode interceptor and
     * session provider, and devModeProvider and devModeWatcher are created; otherwise those two
     * stay null.
     */
    private boolean developerMode;
    private String username;
    private DevModeProvider devModeProvider;
    private DevModeWatcher devModeWatcher;
    /**
     * When true, a FunctionArgumentDataTypeValidator is added to the engine's invocation
     * interceptors.
     */
    private boolean validateFunctionArgumentsDataTypes;

    /**
     * Added as globals to the Rhino and Groovy invokers after the built-in objects; Python does
     * not receive them.
     */
    private Map<String, Object> customPlugins;
    private List<String> paramsToPrefetch;
    private List<String> functionsToPrefetch;
    /**
     * Maps a profile code to its list of region codes; filled by addRegionForParametersPrefetch
     * and read only by the region-based prefetch.
     */
    private Map<String, List<String>> profileToRegionsForParametersPrefetch = new HashMap<>();

    private AttributeInterceptor attributeInterceptor;
    private WatcherEventListener watcherEventListener;
    /**
     * Passed as one list to the engine config builder in create().
     */
    private List<FunctionInvocationInterceptor> functionInvocationInterceptors = new ArrayList<>();
    /**
     * Used to build the FunctionLogLevelCache when create() runs.
     */
    private Duration functionLogLevelCacheTTL = FunctionLogLevelCache.DEFAULT_TTL;
    private ExternalDataSourceProvider externalDataSourceProvider;
    private ExtSqlExecutor extSqlExecutor;
    /**
     * Applied to DialectRegistry in create() when non-empty.
     */
    private String dbSchema;

    /**
     * COMMA unless replaced; handed to the engine config.
     */
    private OutputLevelArraySeparator outputLevelArraySeparator = OutputLevelArraySeparator.COMMA;
    private SystemVersionCache systemVersionCache;
    private SystemVersionProvider systemVersionProvider;

    /**
     * Handed to the engine config through withProperties; setThrowOnNormalizeInputValueException
     * writes into it.
     */
    private final Properties properties = new Properties();

    /**
     * Handed to the FunctionLoggerCreator built in create().
     */
    private final Collection<LogListener> logListeners = new ArrayList<>();

    /**
     * Built by createInitializers from the engine's runtime config. The function initializer feeds
     * the function watcher and function prefetch; the param initializer feeds AsyncReloader and
     * the simple parameter prefetch.
     */
    private Initializer paramInitializerImpl;
    private Initializer functionInitializerImpl;

    /**
     * Default idle checker built from a 16-hour Duration; setIdleChecker or setMaxIdleTime replace
     * it.
     */
    private IdleChecker idleChecker = new DefaultIdleChecker(Duration.ofHours(16));
    /**
     * If null at create(), it is set to NoneReloadPolicy with a NopReloader and no AsyncReloader;
     * otherwise a DefaultReloader backed by an AsyncReloader is built.
     */
    private ReloadPolicy reloadPolicy;
    private Reloader reloader;
    private AsyncReloader asyncReloader;

    /**
     * Create factory for Oblevik engine with given connection interceptor.
     */
    public HyperonEngineFactory(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        this.connectionInterceptor = connectionInterceptor;
        // setDataSource must run after the interceptor is stored, because it only creates a
        // StdConnectionInterceptor when the field is null; in the other order the DAOs would get
        // the default interceptor.
        setDataSource(dataSource);
    }

    /**
     * Create factory for Oblevik engine.
     */
    public HyperonEngineFactory(DataSource dataSource) {
        // No interceptor is supplied, so setDataSource falls back to StdConnectionInterceptor.
        setDataSource(dataSource);
    }

    /**
     * Datasource must be passed before almost anything.
     */
    public final void setDataSource(DataSource dataSource) {
        // Every call rebuilds all data-access components, which back almost every other setter and
        // create().
        this.dataSource = dataSource;

        // A new ExternalDataSourceProvider replaces any earlier one, so external data sources must
        // be added after the last setDataSource call.
        decodingStrategy = new MpDecodingStrategy();
        externalDataSourceProvider = new ExternalDataSourceProvider();

        // Keeps an interceptor set by the constructor or by a previous call.
        if (connectionInterceptor == null) {
            connectionInterceptor = new StdConnectionInterceptor();
        }

        // ExtSqlExecutor is built before ParameterJdbcDao because the DAO takes it as a
        // constructor argument.
        extSqlExecutor = new ExtSqlExecutor(externalDataSourceProvider, connectionInterceptor);
        paramDao = new ParameterJdbcDao(dataSource, connectionInterceptor, decodingStrategy, extSqlExecutor);
        functionDao = new FunctionJdbcDao(dataSource, connectionInterceptor);
        externalStorageDao = new ExternalStorageDao(dataSource, connectionInterceptor);
        versionDao = new VersionJdbcDao(dataSource, connectionInterceptor);
        sessionDao = new SessionJdbcDao(dataSource, connectionInterceptor);

        // The system-version cache and provider come from the same factory; the cache is later
        // handed to the version watcher, which refreshes the data the provider reads.
        SystemVersionFactory systemVersionFactory = new SystemVersionFactory(versionDao);
        systemVersionCache = systemVersionFactory.getSystemVersionCache();
        systemVersionProvider = systemVersionFactory.getSystemVersionProvider();

        // Depends on versionDao and the system-version provider, so it must come after both.
        domainCacheJdbcDao = new DomainCacheJdbcDao(dataSource, connectionInterceptor,
                versionDao, systemVersionProvider);

        // The schedule provider is shared by the effective-version resolver, the runtime and
        // dev-mode version interceptors, DevModeProvider and the schedule watcher.
        scheduleProvider = new MpScheduleProvider(versionDao, paramDao, functionDao);

        EffectiveVersionFactory effectiveVersionFactory = new EffectiveVersionFactory(systemVersionFactory.getSystemVersionProvider(),
                scheduleProvider);
        // The resolver is reused later by the domain cache provider and the domain cache manager.
        effectiveVersionResolver = effectiveVersionFactory.getEffectiveVersionResolver();

        userRegionVersionCache = new UserRegionVersionCache();
        // Reads through domainCacheJdbcDao into the shared userRegionVersionCache.
        userRegionVersionProvider = new UserRegionVersionProvider(domainCacheJdbcDao,
                userRegionVersionCache);
    }

    // (re)setters...

    /**
     * Force dialect (which will be used to decode SQL databases).
     */
    public void setDialect(String dialect) {
        // Takes effect only if DialectRegistry has no dialect when create() runs, since the
        // registry is global and set once.
        this.dialect = dialect;
    }

    public void setValueNeverNull(boolean valueNeverNull) {
        this.valueNeverNull = valueNeverNull;
    }

    public void setMaxConcurrentLoads(int maxConcurrentLoads) {
        this.maxConcurrentLoads = maxConcurrentLoads;
    }

    public void setSessionProvider(MpUserSessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
        // If the domain cache already exists, from redefineDomainCache or a previous create(), it
        // gets the provider at once; otherwise create() passes it on later.
        if (domainCache != null) {
            domainCache.setUserSessionProvider(sessionProvider);
        }
    }

    public void setAutoStartWatchers(boolean autoStartWatchers) {
        this.autoStartWatchers = autoStartWatchers;
    }

    public void setWatcherStartDelaySeconds(int watcherStartDelaySeconds) {
        this.watcherStartDelaySeconds = watcherStartDelaySeconds;
        // Example: setWatcherStartDelaySeconds(5) changes the param and function configs now, and
        // the domain, version, profile, user-region and dev-mode configs built later in create();
        // the refresh and schedule watchers are unaffected.
        paramWatcherConfig.delay(watcherStartDelaySeconds);
        functionWatcherConfig.delay(watcherStartDelaySeconds);
    }

    public void setWatcherPauseSeconds(int watcherPauseSeconds) {
        this.watcherPauseSeconds = watcherPauseSeconds;
        // The dev-mode watcher does not follow this value; create() fixes its pause at 1 second.
        paramWatcherConfig.pause(watcherPauseSeconds);
        functionWatcherConfig.pause(watcherPauseSeconds);
    }

    public void setRefreshWatcherConfig(WatcherConfig conf) {
        // Read when create() calls startRefreshWatcher.
        this.refreshWatcherConfig = conf;
    }

    /**
     * Sets the data invalidate frequency.
     *
     * @param domainWatcherInvalidateCacheTime
     *         the data invalidate frequency
     * @param unit
     *         the data invalidate frequency unit
     */
    public void setDomainWatcherInvalidateCacheTime(int domainWatcherInvalidateCacheTime, TemporalUnit unit) {
        // Effective for the next create(); a watcher already running keeps its config.
        this.domainWatcherInvalidateTime = domainWatcherInvalidateCacheTime;
        this.domainWatcherInvalidateTimeUnit = unit;
    }

    public void setWatcherErrorPauseSeconds(int watcherErrorPauseSeconds) {
        this.watcherErrorPauseSeconds = watcherErrorPauseSeconds;
        // The error pause also reaches the dev-mode watcher config, which is built from the int
        // field.
        paramWatcherConfig.error(watcherErrorPauseSeconds);
        functionWatcherConfig.error(watcherErrorPauseSeconds);
    }

    public void setWatcherForceSyncSeconds(int seconds) {
        // Only the param watcher has a force interval; its default is 60 seconds.
        paramWatcherConfig.force(seconds);
    }

    public void setScheduleWatcherPauseSeconds(int scheduleWatcherPauseSeconds) {
        // Used when startScheduleWatcher runs; it does not change refreshWatcherConfig.
        this.scheduleWatcherPauseSeconds = scheduleWatcherPauseSeconds;
    }

    /**
     * use {@link #setCustomPlugins(Map)} instead.
     */
    @Deprecated
    public void setRhinoPlugins(Map<String, Object> rhinoPlugins) {
        // Writes the same field as setCustomPlugins, so the later of the two calls wins.
        customPlugins = rhinoPlugins;
    }

    /**
     * Plugins configuration for Rhino and Groovy scripts.
     * The setter is not related to Java functions.
     */
    public void setCustomPlugins(Map<String, Object> customPlugins) {
        // A null map means no custom globals; the map is iterated during create(), so entries
        // added afterwards are not registered.
        this.customPlugins = customPlugins;
    }

    // list of parameters that should be initialized (preparer) while engine factory will start
    public void setParamsToPrefetch(List<String> paramsToPrefetch) {
        // A null or empty list skips the simple parameter prefetch.
        this.paramsToPrefetch = paramsToPrefetch;
    }

    // list of functions that should be initialized (preload code ahead) while engine factory will start
    public void setFunctionsToPrefetch(List<String> functionsToPrefetch) {
        // A null or empty list skips the function prefetch; the names go to a
        // SimplePrefetchStrategy over the function initializer.
        this.functionsToPrefetch = functionsToPrefetch;
    }

    /**
     * Add a region for given profile for parameters that should be ready (prefetched) while engine will start up.
     */
    public void addRegionForParametersPrefetch(String profileCode, String regionCode) {
        // Both codes are checked for blank before anything is stored, so a failing call leaves the
        // map unchanged.
        if (StringUtils.isBlank(profileCode)) {
            throw new IllegalArgumentException("profileCode should not be blank");
        }
        if (StringUtils.isBlank(regionCode)) {
            throw new IllegalArgumentException("regionCode should not be blank");
        }
        // Duplicates are kept. Example: adding ("P","R1"), then ("P","R2"), then ("P","R1") gives
        // P → [R1, R2, R1].
        profileToRegionsForParametersPrefetch.computeIfAbsent(profileCode, k -> new ArrayList<>()).add(regionCode);
    }

    /**
     * Instantiation of {@link HyperonEngineImpl}.
     *
     * @return instance of engine
     */
    public HyperonEngineImpl create() {
        log.info("creating Oblevik Runtime component...");

        // Only the no-argument constructor can leave this null, when setDataSource was never
        // called.
        if (dataSource == null) {
            throw new HyperonRuntimeException("Illegal HyperonEngineFactory usage: no dataSource found");
        }

        // Configures the global dialect and schema before any component starts querying.
        setupDialectRegistry();

        if (externalDataSourceProvider.hasExternalDataSources()) {
            printExternalDataSources();
        }

        // One logger creator is shared by the Rhino, Groovy and Python invokers; it receives the
        // engine only after the engine exists, through setHyperonEngine below.
        FunctionLogLevelCache logLevelCache = new FunctionLogLevelCache(functionLogLevelCacheTTL);
        FunctionLoggerCreator functionLoggerCreator = new FunctionLoggerCreator(logListeners, logLevelCache);

        this.propFunctionProvider = new MpPropFunctionProvider();
        this.propFunctionInvoker = new PropFunctionInvoker();
        this.rhinoFunctionInvoker = new RhinoFunctionInvoker(functionLoggerCreator);
        this.groovyFunctionInvoker = new GroovyFunctionInvoker(functionLoggerCreator, groovySecured);
        // The Python invoker is created only here, so supportedPython must be set before create().
        if (supportedPython) {
            this.pythonFunctionInvoker = createPythonFunctionInvoker(functionLoggerCreator);
        }

        // New empty caches on each create(); the same instances go to the engine config and to the
        // watchers, so the engine and watchers work on one shared cache.
        this.preparedParamCache = new MapPreparedParamCache();
        this.functionCache = new MapFunctionCache();

        // maxConcurrentLoads and the external data-source provider are read now; later changes to
        // maxConcurrentLoads do not reach this provider.
        this.parameterProvider = new MpParameterProvider(paramDao, externalStorageDao, maxConcurrentLoads,
                externalDataSourceProvider, connectionInterceptor);
        this.functionProvider = new MpFunctionProvider(functionDao);
        this.profileCache = new ProfileCache();
        this.profileProvider = new ProfileProvider(profileCache, versionDao);
        // Default interceptor, possibly replaced by handleDeveloperMode; it is set on paramDao now
        // so parameter loads go through it.
        this.versionInterceptor = new RuntimeVersionInterceptor(scheduleProvider, profileProvider);
        this.paramDao.setInterceptor(versionInterceptor);

        TypesDto typesDto = TypesDto.builder()
                .stringType(new StringType())
                .numberType(new NumberType())
                .integerType(new IntegerType())
                .booleanType(new BooleanType())
                .dateType(new DateType())
                .datetimeType(new DatetimeType())
                .localDateType(new LocalDateType())
                .localDateTimeType(new LocalDateTimeType())
                .build();

        // Must precede prepareEngineConfiguration, which reads each type back through the
        // HyperonContext getters.
        HyperonContext.initialize(typesDto);

        final ParamEngineConfig conf = prepareEngineConfiguration();
        final ParamEngine paramEngine = new ParamEngineFactory().createParamEngine(conf);
        log.debug("created core engine: {}", paramEngine);

        // Runs before the engine is built because it may replace versionInterceptor and
        // sessionProvider, which the engine and the domain cache then receive.
        handleDeveloperMode();
        // Keeps a cache given through redefineDomainCache; the engine always gets one, even with
        // the domain cache disabled.
        createDomainCache();

        log.debug("using value-never-null mode: {}", valueNeverNull);
        HyperonEngineImpl engine = new HyperonEngineImpl(paramEngine, domainCache, versionInterceptor, valueNeverNull);
        // The logger creator was needed to build the invokers before the engine existed, so the
        // engine is attached only now.
        functionLoggerCreator.setHyperonEngine(engine);

        // A strategy that already holds an engine, for example from an earlier create() on this
        // factory, keeps it.
        if (!decodingStrategy.hasEngineConfigured()) {
            decodingStrategy.setEngine(engine);
        }

        if (enableDomainCache) {
            log.debug("creating domain cache component...");
            setupDomainCacheComponent(domainCache, engine);
        }

        // Plugins need the engine instance, so registration comes after construction; Python
        // receives only the HYPERON global.
        registerRhinoPlugins(engine);
        registerGroovyPlugins(engine);
        if (supportedPython) {
            registerPythonPlugins(engine);
        }

        // Only TordeTraEngine accepts the interceptor; for other ParamEngine types it is created
        // but not installed.
        if (levelCreatorInterceptor == null) {
            levelCreatorInterceptor = new StdFunctionInterceptor(engine);
        }

        if (paramEngine instanceof TordeTraEngine) {
            log.debug("installing function invocation interceptor");
            ((TordeTraEngine) paramEngine).setInvokerInterceptor(levelCreatorInterceptor);
        }

        // Initializers come first: createReloader needs the param initializer, the function
        // watcher needs the function initializer, and the param watcher needs the reloader.
        createInitializers(engine);
        createReloader();

        if (autoStartWatchers) {
            // One config shared by the version, profile and user-region watchers.
            final WatcherConfig watcherConf = new WatcherConfig(watcherStartDelaySeconds,
                    watcherPauseSeconds,
                    watcherErrorPauseSeconds);

            log.debug("automatically starting runtime watchers...");
            // The param and function watchers use their own config objects, so the param watcher
            // keeps its force interval.
            startParamWatcher(paramWatcherConfig);
            startFunctionWatcher(functionWatcherConfig);

            // Same three timings as watcherConf plus the invalidate lifespan; with defaults: delay
            // 10 s, pause 3 s, error 30 s, lifespan 24 in DomainWatcherConfig's default unit.
            final DomainWatcherConfig domainWatcherConfig = new DomainWatcherConfig(watcherStartDelaySeconds,
                    watcherPauseSeconds,
                    watcherErrorPauseSeconds);
            domainWatcherConfig.invalidate(domainWatcherInvalidateTime, domainWatcherInvalidateTimeUnit);
            startDomainWatcher(domainWatcherConfig);
            startVersionWatcher(watcherConf);
            startProfileWatcher(watcherConf);
            startUserRegionVersionRuntimeWatcher(watcherConf);
            // The schedule watcher builds its config from scheduleWatcherPauseSeconds; the refresh
            // watcher uses refreshWatcherConfig.
            startScheduleWatcher();
            startRefreshWatcher(refreshWatcherConfig);
        }

        log.info("successfully created Oblevik Runtime component.");

        // Prefetch starts after the success log and runs asynchronously, so create() returns
        // without waiting for it.
        startPrefetchers(engine);

        return engine;
    }

    private PythonFunctionInvoker createPythonFunctionInvoker(FunctionLoggerCreator functionLoggerCreator) {
        // CollectionUtils.isNotEmpty treats null and an empty list alike; both give the default
        // invoker.
        if (CollectionUtils.isNotEmpty(sharedModules)) {
            return PythonFunctionInvoker.invokerWithExtraModules(sharedModules, functionLoggerCreator);
        } else {
            return PythonFunctionInvoker.defaultInvoker(functionLoggerCreator);
        }
    }

    private ParamEngineConfig prepareEngineConfiguration() {
        // Repositories, invokers, caches, types, matchers and shared properties go on one builder.
        // The two repository orders 110 and 120 fix the relative position of the prop and java
        // repositories. The Python invoker's registration depends on the supportedPython flag
        // passed with it. The between suffix letters map in order onto the two boolean arguments:
        // "ie" gives (true, false), "ei" gives (false, true), "ii" gives (true, true).
        final ParamEngineConfigBuilder builder = ParamEngineConfigBuilder.paramEngineConfig()
                .withAnnotationScanDisabled()
                .withParameterRepositories(parameterProvider)
                .withFunctionRepository("repo:prop", PROP_REPO_ORDER, propFunctionProvider)
                .withFunctionRepository("repo:java", JAVA_REPO_ORDER, functionProvider)
                .withFunctionInvoker("prop", propFunctionInvoker)
                .withFunctionInvoker("rhino", rhinoFunctionInvoker)
                .withFunctionInvoker("groovy", groovyFunctionInvoker)
                .withFunctionInvoker("python", pythonFunctionInvoker, supportedPython)
                .withFunctionInvocationInterceptors(functionInvocationInterceptors)
                .withParameterCache(preparedParamCache)
                .withFunctionCache(functionCache)
                .withType("number", HyperonContext.getNumberType())
                .withType("integer", HyperonContext.getIntegerType())
                .withType("string", HyperonContext.getStringType())
                .withType("boolean", HyperonContext.getBooleanType())
                .withType("date", HyperonContext.getDateType())
                .withType("datetime", HyperonContext.getDatetimeType())
                .withType("localDate", HyperonContext.getLocalDateType())
                .withType("localDateTime", HyperonContext.getLocalDateTimeType())
                .withMatcher("between/ie", new BetweenMatcher(true, false))
                .withMatcher("between/ei", new BetweenMatcher(false, true))
                .withMatcher("between/ii", new BetweenMatcher(true, true))
                .withMatcher("in", new InMatcher())
                .withMatcher("not-in", new NotInMatcher())
                .withMatcher("contains/any", new ContainsAnyMatcher())
                .withMatcher("contains/all", new ContainsAllMatcher())
                .withMatcher("contains/none", new ContainsNoneMatcher())
                .withMatcher("text/regex", new RegexMatcher())
                .withMatcher("text/like", new LikeMatcher())
                .withOutputLevelArraySeparator(outputLevelArraySeparator)
                .withIdleChecker(idleChecker)
                .withProperties(properties);

        log.info("using idle checker: {}", idleChecker);

        if (validateFunctionArgumentsDataTypes) {
            // Added to the builder after the list from functionInvocationInterceptors was
            // registered.
            builder.withFunctionInvocationInterceptor(new FunctionArgumentDataTypeValidator());
        }

        return builder.build();
    }

    private void setupDialectRegistry() {
        // DialectRegistry is static, so the first factory to reach this fixes the dialect for the
        // JVM; later factories and later setDialect calls leave it unchanged.
        if (DialectRegistry.getDialect() == null) {
            DialectRegistry.set(dialect != null ? dialect : DialectRegistry.DEFAULT_DIALECT);
        }
        // Unlike the dialect, the schema is overwritten on every create() with a non-empty value.
        if (StringUtils.isNotEmpty(dbSchema)) {
            DialectRegistry.setSchema(dbSchema);
        }
    }

    private void registerPythonPlugins(HyperonEngineImpl engine) {
        // Python scripts get only the engine wrapper, under the HYPERON code.
        pythonFunctionInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoHyperon(engine));
    }

    private void registerGroovyPlugins(HyperonEngineImpl engine) {
        // The stateless helpers are shared singletons; RhinoType and each RhinoHyperon are new
        // objects per registration.
        groovyFunctionInvoker.addGlobalObject(FunctionCode.STR, RhinoStr.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.UTIL, RhinoUtil.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.MATH, RhinoMath.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.DATE, RhinoDate.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.TYPE, new RhinoType());

        // MPP, HYPERON and OBLEVIK each get a separate RhinoHyperon over the same engine.
        groovyFunctionInvoker.addGlobalObject(FunctionCode.MPP, new RhinoHyperon(engine));

        groovyFunctionInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoHyperon(engine));
        groovyFunctionInvoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoHyperon(engine));
        // DOMAIN is registered only with the domain cache enabled, matching
        // setupDomainCacheComponent in create().
        if (enableDomainCache) {
            groovyFunctionInvoker.addGlobalObject(FunctionCode.DOMAIN, new RhinoDomain(engine));
        }

        // Custom entries are added after the built-ins, so a key equal to a built-in code is
        // passed to addGlobalObject a second time.
        if (customPlugins != null) {
            for (Map.Entry<String, Object> entry : customPlugins.entrySet()) {
                groovyFunctionInvoker.addGlobalObject(entry.getKey(), entry.getValue());
            }
        }
    }

    private void handleDeveloperMode() {
        // Only logs; the actual wiring happens in setupDeveloperMode.
        if (developerMode) {
            log.info("runtime mode: dev");
            log.info("devmode user: {}", username);
            setupDeveloperMode();
        } else {
            log.info("runtime mode: production");
        }
    }

    private void setupDeveloperMode() {
        // Dev-mode data comes from its own DAO on the factory's data source and interceptor.
        DevModeJdbcDao dao = new DevModeJdbcDao(dataSource, connectionInterceptor);
        devModeProvider = new DevModeProvider(dao, scheduleProvider);

        // A new runtime interceptor is wrapped rather than the one create() assigned;
        // profileProvider must already exist, which create() guarantees by building it first.
        RuntimeVersionInterceptor runtimeVersionInterceptor = new RuntimeVersionInterceptor(scheduleProvider, profileProvider);
        DevModePerspective devModePerspective = new DevModePerspective(devModeProvider, runtimeVersionInterceptor);
        // username comes from setUsername and is passed unchanged to both the interceptor and
        // DevModeUserProvider.
        versionInterceptor = new DeveloperModeInterceptor(runtimeVersionInterceptor, devModePerspective, username);
        sessionProvider = new DevModeUserProvider(username);
        // Re-points paramDao so parameter reads go through the developer-mode interceptor.
        paramDao.setInterceptor(versionInterceptor);

        devModeWatcher = new DevModeWatcher(devModeProvider);
        // The pause is fixed at 1 second; only the delay and error pause come from the factory
        // settings.
        devModeWatcher.setConfig(new WatcherConfig(watcherStartDelaySeconds, 1, watcherErrorPauseSeconds));
        // Follows the same autoStartWatchers switch as the other watchers.
        if (autoStartWatchers) {
            devModeWatcher.start();
        }
    }

    private void createDomainCache() {
        // Creates one only when none was given, so redefineDomainCache before create() takes
        // precedence.
        if (domainCache == null) {
            domainCache = new MpDomainCache();
        }
    }

    private void setupDomainCacheComponent(DomainCache domain, HyperonEngineImpl engine) {
        // The interceptor is optional; AttributeValueProvider receives it even when null.
        if (attributeInterceptor != null) {
            log.info("using domain attribute interceptor: {}", attributeInterceptor);
        }

        // Attribute values are resolved through the new engine, which is why this runs after
        // engine construction.
        AttributeValueResolver resolver = new AttributeValueResolver(engine);
        AttributeValueProvider provider = new AttributeValueProvider(resolver, attributeInterceptor);

        // A manager already present, from redefineDomainCache or an earlier create(), is kept and
        // only its provider gets the new AttributeValueProvider; that path expects
        // domainCacheProvider to be set as well.
        if (domainCacheManager == null) {
            domainCacheProvider = new MpDomainCacheProvider(domainCacheJdbcDao, effectiveVersionResolver,
                    userRegionVersionProvider, provider);

            domainCacheManager = new MpDomainCacheManager(domainCacheProvider, effectiveVersionResolver,
                    new MpDomainRefreshController(domainCacheJdbcDao));
        } else {
            domainCacheProvider.setAttributeValueProvider(provider);
        }

        // Wiring happens on the cache object the engine already holds, so the engine sees the
        // manager, session provider and version DAO.
        domain.setup(domainCacheManager);
        domain.setUserSessionProvider(sessionProvider);
        domain.setVersionJdbcDao(versionDao);
    }

    private void registerRhinoPlugins(HyperonEngineImpl engine) {
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.STR, RhinoStr.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.UTIL, RhinoUtil.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.MATH, RhinoMath.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.DATE, RhinoDate.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.TYPE, new RhinoType());

        rhinoFunctionInvoker.addGlobalObject(FunctionCode.MPP, new RhinoHyperon(engine));

        rhinoFunctionInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoHyperon(engine));
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoHyperon(engine));
        if (enableDomainCache) {
            rhinoFunctionInvoker.addGlobalObject(FunctionCode.DOMAIN, new RhinoDomain(engine));
        }

        if (customPlugins != null) {
            for (Map.Entry<String, Object> entry : customPlugins.entrySet()) {
                rhinoFunctionInvoker.addGlobalObject(entry.getKey(), entry.getValue());
            }
        }

        // Guarded so the listing of global objects is built only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("rhino invoker initialized with such global objects: {}",
                    Printer.print(rhinoFunctionInvoker.getGlobalObjects().entrySet(), "global variables"));
        }
    }

    private void printExternalDataSources() {
        // Logs the default data source and each external one by its code.
        log.info("default datasource: {}", dataSource);

        for (String code : externalDataSourceProvider.listExternalDataSources()) {
            DataSource ext = externalDataSourceProvider.getDataSource(code);
            log.info("external datasource: {} -> {}", code, ext);
        }
    }

    // --- start/stop watchers, start prefetchers

    public ParamRuntimeWatcher startParamWatcher(WatcherConfig config) {
        // Needs create() to have run, since it builds the provider, cache and reloader used here;
        // devModeProvider is null outside developer mode.
        paramRuntimeWatcher = new ParamRuntimeWatcher(parameterProvider, preparedParamCache, devModeProvider,
                sessionDao, reloader);
        paramRuntimeWatcher.setConfig(config);
        // The same watcherEventListener is set on the param and function watchers.
        paramRuntimeWatcher.setEventListener(watcherEventListener);
        paramRuntimeWatcher.start();
        return paramRuntimeWatcher;
    }

    public FunctionRuntimeWatcher startFunctionWatcher(WatcherConfig config) {
        // Besides the function cache, the watcher receives the Groovy invoker and the function
        // initializer.
        functionRuntimeWatcher = new FunctionRuntimeWatcher(functionProvider, functionCache,
                groovyFunctionInvoker, functionInitializerImpl);
        functionRuntimeWatcher.setConfig(config);
        functionRuntimeWatcher.setEventListener(watcherEventListener);
        functionRuntimeWatcher.start();
        return functionRuntimeWatcher;
    }

    public VersionRuntimeWatcher startVersionWatcher(WatcherConfig config) {
        // Builds and stores the watcher through createVersionWatcher, then starts it.
        versionRuntimeWatcher = createVersionWatcher(config);
        versionRuntimeWatcher.start();
        return versionRuntimeWatcher;
    }

    public VersionRuntimeWatcher createVersionWatcher(WatcherConfig config) {
        // Stores the unstarted watcher in versionRuntimeWatcher, so destroy() stops it; it
        // receives both engine caches plus the system-version and user-region caches.
        versionRuntimeWatcher = new VersionRuntimeWatcher(versionDao, functionCache,
                preparedParamCache, systemVersionCache, userRegionVersionCache);
        versionRuntimeWatcher.setConfig(config);

        return versionRuntimeWatcher;
    }

    private ProfileRuntimeWatcher startProfileWatcher(WatcherConfig config) {
        // Private; only create() starts the profile watcher.
        profileRuntimeWatcher = new ProfileRuntimeWatcher(versionDao, profileCache);
        profileRuntimeWatcher.setConfig(config);
        profileRuntimeWatcher.start();
        return profileRuntimeWatcher;
    }

    private UserRegionVersionRuntimeWatcher startUserRegionVersionRuntimeWatcher(WatcherConfig config) {
        // Storing the watcher in the field is what lets destroy() stop it.
        this.userRegionVersionRuntimeWatcher = createUserRegionVersionWatcher(config);
        userRegionVersionRuntimeWatcher.start();
        return userRegionVersionRuntimeWatcher;
    }

    public UserRegionVersionRuntimeWatcher createUserRegionVersionWatcher(WatcherConfig config) {
        // Returns a new watcher without storing it; the caller owns it, and destroy() stops it
        // only when it came through startUserRegionVersionRuntimeWatcher.
        UserRegionVersionRuntimeWatcher watcher = new UserRegionVersionRuntimeWatcher(versionDao, userRegionVersionCache);
        watcher.setConfig(config);
        return watcher;
    }

    public ScheduleRuntimeWatcher startScheduleWatcher() {
        // The config is built from the single pause value as it stands now.
        scheduleRuntimeWatcher = new ScheduleRuntimeWatcher(scheduleProvider);
        scheduleRuntimeWatcher.setConfig(new WatcherConfig(scheduleWatcherPauseSeconds));
        scheduleRuntimeWatcher.start();
        return scheduleRuntimeWatcher;
    }

    public RefreshRuntimeWatcher startRefreshWatcher(WatcherConfig config) {
        // Works only on the prepared parameter cache.
        refreshRuntimeWatcher = new RefreshRuntimeWatcher(preparedParamCache);
        refreshRuntimeWatcher.setConfig(config);
        refreshRuntimeWatcher.start();

        return refreshRuntimeWatcher;
    }

    public DomainRuntimeWatcher startDomainWatcher(WatcherConfig watcherConf) {
        // With the domain cache disabled nothing starts, and the method returns the field as it
        // is: null unless a watcher was started earlier.
        if (enableDomainCache) {
            // The cast requires the manager to implement WatcherDomainCacheManager; a manager
            // given through redefineDomainCache must meet this or the cast throws
            // ClassCastException.
            domainRuntimeWatcher = new DomainRuntimeWatcher((WatcherDomainCacheManager) domainCacheManager);
            domainRuntimeWatcher.setConfig(watcherConf);
            domainRuntimeWatcher.start();
        }
        return domainRuntimeWatcher;
    }

    private void startPrefetchers(HyperonEngine engine) {
        // The three prefetches are independent; each runs only when its input is non-empty.
        if (CollectionUtils.isNotEmpty(paramsToPrefetch)) {
            startParameterPrefetch(engine);
        }

        if (CollectionUtils.isNotEmpty(functionsToPrefetch)) {
            startFunctionPrefetch(engine);
        }

        if (!profileToRegionsForParametersPrefetch.isEmpty()) {
            startParametersByRegionsPrefetch(engine);
        }
    }

    /**
     * Creating initializers of parameter and function data structures.
     *
     * @param engine created engine
     */
    private void createInitializers(HyperonEngine engine) {
        // The initializers wrap the engine's own param preparer and function provider, so they
        // work on the same objects the engine uses.
        ParamEngineRuntimeConfig config = engine.runtimeConfiguration();
        paramInitializerImpl = new ParamInitializerImpl(config.getParamPreparer());
        functionInitializerImpl = new FunctionInitializerImpl(config.getFunctionProvider());
    }

    private void createReloader() {
        // The field is replaced, so getReloadPolicy returns a NoneReloadPolicy after create() even
        // when none was set.
        if (reloadPolicy == null) {
            reloadPolicy = new NoneReloadPolicy();
            reloader = new NopReloader();
        } else {
            // AsyncReloader runs on the param initializer, which createInitializers must already
            // have set.
            asyncReloader = new AsyncReloader(paramInitializerImpl);
            reloader = new DefaultReloader(versionDao, paramDao, reloadPolicy, asyncReloader);
        }

        log.info("created param reloader: {}", reloader);
        log.info("using reloading policy: {}", reloadPolicy);
    }

    private void startParameterPrefetch(HyperonEngine engine) {
        log.debug("startParameterPrefetch, starting to process parameters (async) ...");

        // Reuses the param initializer from createInitializers; the strategy runs on
        // PrefetchStrategyAsyncExecutor, not on the caller's thread.
        PrefetchStrategy prefetchStrategy = new SimplePrefetchStrategy(paramInitializerImpl, paramsToPrefetch);
        PrefetchStrategyAsyncExecutor.execute(prefetchStrategy);
    }

    private void startParametersByRegionsPrefetch(HyperonEngine engine) {
        log.debug("startParametersByRegionsPrefetch, starting to process parameters (async) ...");

        // A separate ParamInitializerImpl over the same param preparer is built here instead of
        // reusing paramInitializerImpl.
        Initializer initializer = new ParamInitializerImpl(engine.runtimeConfiguration().getParamPreparer());

        // Besides the initializer, the strategy receives paramDao and the whole profile-to-regions
        // map.
        PrefetchStrategy prefetchStrategy = new ParametersByRegionsPrefetchStrategy(initializer,
                paramDao, profileToRegionsForParametersPrefetch);
        PrefetchStrategyAsyncExecutor.execute(prefetchStrategy);
    }

    private void startFunctionPrefetch(HyperonEngine engine) {
        log.debug("starting to process functions (async) ...");

        // Uses the function initializer built by createInitializers.
        PrefetchStrategy prefetchStrategy = new SimplePrefetchStrategy(functionInitializerImpl, functionsToPrefetch);
        PrefetchStrategyAsyncExecutor.execute(prefetchStrategy);
    }

    public void destroy() {
        log.info("closing oblevik-runtime components...");
        // The async reloader exists only when a reload policy was set before create().
        if (asyncReloader != null) {
            asyncReloader.close();
        }

        // Every watcher field is listed, including devModeWatcher; fields never started are null
        // and skipped.
        final BaseWatcher[] watchers = new BaseWatcher[]{
                paramRuntimeWatcher, functionRuntimeWatcher, versionRuntimeWatcher, profileRuntimeWatcher,
                userRegionVersionRuntimeWatcher, scheduleRuntimeWatcher, domainRuntimeWatcher,
                devModeWatcher, refreshRuntimeWatcher
        };

        for (BaseWatcher watcher : watchers) {
            if (watcher != null) {
                watcher.stop();
            }
        }
    }

    public void setLevelCreatorInterceptor(FunctionInvokerInterceptor levelCreatorInterceptor) {
        // Must be set before create() to take the place of the default StdFunctionInterceptor.
        this.levelCreatorInterceptor = levelCreatorInterceptor;
    }

    public void setEnableDomainCache(boolean enableDomainCache) {
        // Read by create() and by startDomainWatcher, so set it before either runs.
        this.enableDomainCache = enableDomainCache;
    }

    /**
     * @deprecated the property is not used by the factory
     */
    @Deprecated
    public void setRefreshOnlyViaWatcher(boolean refreshOnlyViaWatcher) {
        this.refreshOnlyViaWatcher = refreshOnlyViaWatcher;
    }

    public void setAttributeInterceptor(AttributeInterceptor attributeInterceptor) {
        // Must be set before create(); it is read in setupDomainCacheComponent.
        this.attributeInterceptor = attributeInterceptor;
    }

    public void setWatcherEventListener(WatcherEventListener watcherEventListener) {
        // Read when the param and function watchers are started.
        this.watcherEventListener = watcherEventListener;
    }

    public boolean isDeveloperMode() {
        return developerMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        // Takes effect at create(); username should be set as well, since both go into the
        // dev-mode setup.
        this.developerMode = developerMode;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setValidateFunctionArgumentsDataTypes(boolean validateFunctionArgumentsDataTypes) {
        // Read while create() builds the engine config.
        this.validateFunctionArgumentsDataTypes = validateFunctionArgumentsDataTypes;
    }

    /**
     * @deprecated the property is not used by the factory
     */
    @Deprecated
    public boolean isRefreshOnlyViaWatcher() {
        return refreshOnlyViaWatcher;
    }

    public Optional<PythonFunctionInvoker> getPythonFunctionInvoker() {
        // Empty whenever Python support is off; with it on, returns the invoker create() built.
        return supportedPython ? Optional.of(pythonFunctionInvoker) : Optional.empty();
    }

    public void addExternalDataSources(Map<String, DataSource> dataSourceMap) {
        // Entries are added one by one through addExternalDataSource; nothing is removed.
        for (Map.Entry<String, DataSource> e : dataSourceMap.entrySet()) {
            addExternalDataSource(e.getKey(), e.getValue());
        }
    }

    public void addExternalDataSource(String code, DataSource dataSource) {
        // The registry is created by setDataSource, so call this after it; a later setDataSource
        // replaces the registry and drops earlier entries.
        externalDataSourceProvider.withExternalDataSource(code, dataSource);
    }

    public void setExternalDataSources(Map<String, DataSource> map) {
        // Behaves like addExternalDataSources: entries are added and nothing is cleared.
        for (Map.Entry<String, DataSource> e : map.entrySet()) {
            addExternalDataSource(e.getKey(), e.getValue());
        }
    }

    public void redefineDomainCache(DomainCache newMpDomainCache, MpDomainCacheProvider newDomainCacheProvider, DomainCacheManager newDomainCacheManager) {
        // Must come before create(): createDomainCache keeps the cache, and
        // setupDomainCacheComponent keeps the manager and only updates the provider's attribute
        // value provider.
        this.domainCache = newMpDomainCache;
        this.domainCacheProvider = newDomainCacheProvider;
        this.domainCacheManager = newDomainCacheManager;
    }

    public void setDbSchema(String dbSchema) {
        // Applied to DialectRegistry at create() when non-empty.
        this.dbSchema = dbSchema;
    }

    public void setExternalModulesForPython(List<String> modules) {
        // A non-empty list makes create() use invokerWithExtraModules.
        this.sharedModules = modules;
    }

    public void setThrowOnNormalizeInputValueException(boolean throwOnNormalizeInputValueException) {
        // Written into the Properties object the engine config receives through withProperties.
        this.properties.setThrowOnNormalizeInputValueException(throwOnNormalizeInputValueException);
    }

    public void addFunctionInvocationInterceptor(FunctionInvocationInterceptor functionInvocationInterceptor) {
        // Interceptors are kept in insertion order and passed as one list at create().
        this.functionInvocationInterceptors.add(functionInvocationInterceptor);
    }

    public void setFunctionLogLevelCacheTTL(Duration ttl) {
        // Read once at create() to build the FunctionLogLevelCache.
        this.functionLogLevelCacheTTL = ttl;
    }

    public void attachLogListener(LogListener logListener) {
        // Listeners collect in the same collection that create() gives to the
        // FunctionLoggerCreator.
        this.logListeners.add(logListener);
    }

    public void setIdleChecker(IdleChecker idleChecker) {
        // Replaces the 16-hour default; the last call of setIdleChecker or setMaxIdleTime wins.
        this.idleChecker = idleChecker;
    }

    public void setMaxIdleTime(Duration maxIdleTime) {
        // Converts to milliseconds; for example, Duration.ofMinutes(30) becomes 1800000.
        this.idleChecker = new DefaultIdleChecker(maxIdleTime.toMillis());
    }

    public void setReloadPolicy(ReloadPolicy reloadPolicy) {
        // Must be set before create(); createReloader chooses between NopReloader and
        // DefaultReloader from it.
        this.reloadPolicy = reloadPolicy;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public boolean isValueNeverNull() {
        return valueNeverNull;
    }

    public boolean isAutoStartWatchers() {
        return autoStartWatchers;
    }

    public boolean isEnableDomainCache() {
        return enableDomainCache;
    }

    public int getMaxConcurrentLoads() {
        return maxConcurrentLoads;
    }

    public int getWatcherStartDelaySeconds() {
        return watcherStartDelaySeconds;
    }

    public int getWatcherPauseSeconds() {
        return watcherPauseSeconds;
    }

    public int getWatcherErrorPauseSeconds() {
        return watcherErrorPauseSeconds;
    }

    public int getScheduleWatcherPauseSeconds() {
        return scheduleWatcherPauseSeconds;
    }

    public WatcherConfig getRefreshWatcherConfig() {
        return refreshWatcherConfig;
    }

    /**
     * Returns the live object that the timing setters mutate.
     */
    public WatcherConfig getParamWatcherConfig() {
        return paramWatcherConfig;
    }

    /**
     * Returns the live object that the timing setters mutate.
     */
    public WatcherConfig getFunctionWatcherConfig() {
        return functionWatcherConfig;
    }

    public ExternalStorageDao getExternalStorageDao() {
        return externalStorageDao;
    }

    public VersionJdbcDao getVersionDao() {
        return versionDao;
    }

    public SessionJdbcDao getSessionDao() {
        return sessionDao;
    }

    public MpParameterProvider getParameterProvider() {
        return parameterProvider;
    }

    public MpFunctionProvider getFunctionProvider() {
        return functionProvider;
    }

    public MpPropFunctionProvider getPropFunctionProvider() {
        return propFunctionProvider;
    }

    public PropFunctionInvoker getPropFunctionInvoker() {
        return propFunctionInvoker;
    }

    public RhinoFunctionInvoker getRhinoFunctionInvoker() {
        return rhinoFunctionInvoker;
    }

    public GroovyFunctionInvoker getGroovyFunctionInvoker() {
        return groovyFunctionInvoker;
    }

    public MpDecodingStrategy getDecodingStrategy() {
        return decodingStrategy;
    }

    /**
     * Null before create() unless setLevelCreatorInterceptor was called.
     */
    public FunctionInvokerInterceptor getLevelCreatorInterceptor() {
        return levelCreatorInterceptor;
    }

    /**
     * Null until startDomainWatcher runs with the domain cache enabled.
     */
    public DomainRuntimeWatcher getDomainRuntimeWatcher() {
        return domainRuntimeWatcher;
    }

    public MpDomainCacheProvider getDomainCacheProvider() {
        return domainCacheProvider;
    }

    public DomainCacheJdbcDao getDomainCacheJdbcDao() {
        return domainCacheJdbcDao;
    }

    public DomainCacheManager getDomainCacheManager() {
        return domainCacheManager;
    }

    public DomainCache getDomainCache() {
        return domainCache;
    }

    public ProfileProvider getProfileProvider() {
        return profileProvider;
    }

    public UserRegionVersionCache getUserRegionVersionCache() {
        return userRegionVersionCache;
    }

    public UserRegionVersionProvider getUserRegionVersionProvider() {
        return userRegionVersionProvider;
    }

    public ParamRuntimeWatcher getParamRuntimeWatcher() {
        return paramRuntimeWatcher;
    }

    public PreparedParamCache getPreparedParamCache() {
        return preparedParamCache;
    }

    public FunctionRuntimeWatcher getFunctionRuntimeWatcher() {
        return functionRuntimeWatcher;
    }

    public FunctionCache getFunctionCache() {
        return functionCache;
    }

    public VersionRuntimeWatcher getVersionRuntimeWatcher() {
        return versionRuntimeWatcher;
    }

    public ProfileRuntimeWatcher getProfileRuntimeWatcher() {
        return profileRuntimeWatcher;
    }

    public UserRegionVersionRuntimeWatcher getUserRegionVersionRuntimeWatcher() {
        return userRegionVersionRuntimeWatcher;
    }

    public VersionInterceptor getVersionInterceptor() {
        return versionInterceptor;
    }

    public EffectiveVersionResolver getEffectiveVersionResolver() {
        return effectiveVersionResolver;
    }

    public MpScheduleProvider getScheduleProvider() {
        return scheduleProvider;
    }

    public ScheduleRuntimeWatcher getScheduleRuntimeWatcher() {
        return scheduleRuntimeWatcher;
    }

    public RefreshRuntimeWatcher getRefreshRuntimeWatcher() {
        return refreshRuntimeWatcher;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Null outside developer mode.
     */
    public DevModeProvider getDevModeProvider() {
        return devModeProvider;
    }

    public DevModeWatcher getDevModeWatcher() {
        return devModeWatcher;
    }

    public List<String> getParamsToPrefetch() {
        return paramsToPrefetch;
    }

    public List<String> getFunctionsToPrefetch() {
        return functionsToPrefetch;
    }

    public AttributeInterceptor getAttributeInterceptor() {
        return attributeInterceptor;
    }

    public WatcherEventListener getWatcherEventListener() {
        return watcherEventListener;
    }

    public Duration getFunctionLogLevelCacheTTL() {
        return functionLogLevelCacheTTL;
    }

    public ExtSqlExecutor getExtSqlExecutor() {
        return extSqlExecutor;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public OutputLevelArraySeparator getOutputLevelArraySeparator() {
        return outputLevelArraySeparator;
    }

    public SystemVersionCache getSystemVersionCache() {
        return systemVersionCache;
    }

    public SystemVersionProvider getSystemVersionProvider() {
        return systemVersionProvider;
    }

    public Properties getProperties() {
        return properties;
    }

    public Collection<LogListener> getLogListeners() {
        return logListeners;
    }

    /**
     * Null until create() has run.
     */
    public Initializer getParamInitializerImpl() {
        return paramInitializerImpl;
    }

    public Initializer getFunctionInitializerImpl() {
        return functionInitializerImpl;
    }

    public IdleChecker getIdleChecker() {
        return idleChecker;
    }

    /**
     * After create() never null: NoneReloadPolicy when none was set.
     */
    public ReloadPolicy getReloadPolicy() {
        return reloadPolicy;
    }

    public Reloader getReloader() {
        return reloader;
    }

    /**
     * Null unless a reload policy was set before create().
     */
    public AsyncReloader getAsyncReloader() {
        return asyncReloader;
    }

    /**
     * Leaves dataSource and every DAO null; setDataSource must be called before create(), which
     * otherwise throws HyperonRuntimeException.
     */
    public HyperonEngineFactory() {
        // do nothing
    }

    public void setGroovySecured(boolean groovySecured) {
        // Read when create() builds the Groovy invoker.
        this.groovySecured = groovySecured;
    }

    public void setSupportedPython(boolean supportedPython) {
        // Controls Python invoker creation, its registration and getPythonFunctionInvoker; set it
        // before create().
        this.supportedPython = supportedPython;
    }

    public void setOutputLevelArraySeparator(OutputLevelArraySeparator outputLevelArraySeparator) {
        // Passed to the engine config at create().
        this.outputLevelArraySeparator = outputLevelArraySeparator;
    }

}
