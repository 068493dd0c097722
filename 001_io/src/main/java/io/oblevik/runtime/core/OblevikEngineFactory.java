/*
 * Assembles an OblevikEngineImpl and the services around it from settings gathered through
 * constructors and setters. A data source must be given first: setDataSource builds the decoding
 * strategy, the external data source registry, the system and effective version resolvers and the
 * user-region version cache from its DAOs. create() then wires caches, parameter and function
 * providers, script invokers, types and matchers into a ParamEngine and wraps it in the engine. It
 * also applies developer mode and the domain cache, and starts background watchers, diagnostics
 * and prefetch tasks; many of these steps read fields that earlier steps assign. destroy() closes
 * the reloader, stops every watcher that was started and invalidates the prepared-parameter cache.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.cache.ProfileCache;
import io.oblevik.runtime.cache.ProfileProvider;
import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.core.datasource.database.OblevikDbDataSource;
import io.oblevik.runtime.core.datasource.snapshot.OblevikSnapshotDataSource;
import io.oblevik.runtime.core.domain.AttributeInterceptor;
import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.core.domain.AttributeValueResolver;
import io.oblevik.runtime.core.domain.DomainCache;
import io.oblevik.runtime.core.domain.DomainCacheManager;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.domain.MpDomainCacheManager;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.core.domain.MpDomainRefreshController;
import io.oblevik.runtime.core.domain.MpUserSessionProvider;
import io.oblevik.runtime.core.domain.WatcherDomainCacheManager;
import io.oblevik.runtime.core.extdatasource.ExternalDataSourceProvider;
import io.oblevik.runtime.core.factory.EffectiveVersionFactory;
import io.oblevik.runtime.core.factory.SystemVersionFactory;
import io.oblevik.runtime.core.logger.OblevikEngineConfigurationLogger;
import io.oblevik.runtime.core.versioninterceptor.DeveloperModeInterceptor;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.core.versioninterceptor.RuntimeVersionInterceptor;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.dao.DevModeJdbcDao;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.decoder.MpDecodingStrategy;
import io.oblevik.runtime.dev.DevModePerspective;
import io.oblevik.runtime.dev.DevModeProvider;
import io.oblevik.runtime.dev.DevModeUserProvider;
import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.diagnostic.flush.DiagnosticFlushConfig;
import io.oblevik.runtime.diagnostic.flush.DiagnosticFlushService;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfo;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoFactory;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricCollector;
import io.oblevik.runtime.diagnostic.persister.CallStackReportDiagnosticEventPersister;
import io.oblevik.runtime.diagnostic.persister.DiagnosticEventPersister;
import io.oblevik.runtime.diagnostic.persister.RuntimeMetricsDiagnosticEventPersister;
import io.oblevik.runtime.diagnostic.persister.ThreadStateSnapshotDiagnosticEventPersister;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueue;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueueConfig;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateCollector;
import io.oblevik.runtime.engine.cache.MapFunctionCache;
import io.oblevik.runtime.engine.cache.MapPreparedParamCache;
import io.oblevik.runtime.engine.config.ParamEngineConfig;
import io.oblevik.runtime.engine.config.ParamEngineConfigBuilder;
import io.oblevik.runtime.engine.config.ParamEngineFactory;
import io.oblevik.runtime.engine.core.ParamEngine;
import io.oblevik.runtime.engine.core.TordeTraEngine;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.ext.FunctionInvokerInterceptor;
import io.oblevik.runtime.engine.matchers.BetweenMatcher;
import io.oblevik.runtime.engine.matchers.BetweenMatcherTokenSeparator;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.DatetimeType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.evict.DefaultIdleChecker;
import io.oblevik.runtime.evict.IdleChecker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionInvocationInterceptor;
import io.oblevik.runtime.function.argument.FunctionArgumentDataTypeValidator;
import io.oblevik.runtime.function.log.FunctionLogLevelCache;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.function.log.LogListener;
import io.oblevik.runtime.helper.parser.CachingDateParser;
import io.oblevik.runtime.helper.parser.CachingNumberParser;
import io.oblevik.runtime.helper.parser.CachingSplitter;
import io.oblevik.runtime.invoker.FlowInvoker;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.PropFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.invoker.python.JepPythonProvider;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;
import io.oblevik.runtime.invoker.python.PythonInterpreterType;
import io.oblevik.runtime.level.OutputLevelArraySeparator;
import io.oblevik.runtime.matcher.ContainsAllMatcher;
import io.oblevik.runtime.matcher.ContainsAnyMatcher;
import io.oblevik.runtime.matcher.ContainsNoneMatcher;
import io.oblevik.runtime.matcher.InMatcher;
import io.oblevik.runtime.matcher.LikeMatcher;
import io.oblevik.runtime.matcher.NotInMatcher;
import io.oblevik.runtime.matcher.RegexMatcher;
import io.oblevik.runtime.prefetch.FunctionInitializerImpl;
import io.oblevik.runtime.prefetch.Initializer;
import io.oblevik.runtime.prefetch.ParamInitializerImpl;
import io.oblevik.runtime.prefetch.ParametersByRegionsPrefetchStrategy;
import io.oblevik.runtime.prefetch.PrefetchStrategy;
import io.oblevik.runtime.prefetch.PrefetchStrategyAsyncExecutor;
import io.oblevik.runtime.prefetch.SimplePrefetchStrategy;
import io.oblevik.runtime.profiler.callstack.DiagnosticAttributeInterceptor;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackFlushStrategy;
import io.oblevik.runtime.profiler.callstack.QueueDiagnosticCallStackFlushStrategy;
import io.oblevik.runtime.provider.MpFunctionProvider;
import io.oblevik.runtime.provider.MpParameterProvider;
import io.oblevik.runtime.provider.MpPropFunctionProvider;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.provider.ai.NoOpParameterAiModelService;
import io.oblevik.runtime.provider.ai.ParameterAiModelService;
import io.oblevik.runtime.provider.ai.ParameterAiModelServiceImpl;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.reload.AsyncReloader;
import io.oblevik.runtime.reload.DefaultReloader;
import io.oblevik.runtime.reload.PolicyBasedReloader;
import io.oblevik.runtime.reload.ReloadPolicy;
import io.oblevik.runtime.reload.Reloader;
import io.oblevik.runtime.rhino.RhinoDate;
import io.oblevik.runtime.rhino.RhinoDomain;
import io.oblevik.runtime.rhino.RhinoOblevik;
import io.oblevik.runtime.rhino.RhinoMath;
import io.oblevik.runtime.rhino.RhinoStr;
import io.oblevik.runtime.rhino.RhinoType;
import io.oblevik.runtime.rhino.RhinoUtil;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.dialect.DialectParser;
import io.oblevik.runtime.sync.BaseWatcher;
import io.oblevik.runtime.sync.DevModeWatcher;
import io.oblevik.runtime.sync.DiagnosticFlushWatcher;
import io.oblevik.runtime.sync.DiagnosticHeartbeatWatcher;
import io.oblevik.runtime.sync.DiagnosticRuntimeMetricWatcher;
import io.oblevik.runtime.sync.DiagnosticThreadStateSnapshotWatcher;
import io.oblevik.runtime.sync.DomainRuntimeWatcher;
import io.oblevik.runtime.sync.FunctionRuntimeWatcher;
import io.oblevik.runtime.sync.ParamRuntimeWatcher;
import io.oblevik.runtime.sync.ProfileRuntimeWatcher;
import io.oblevik.runtime.sync.RefreshRuntimeWatcher;
import io.oblevik.runtime.sync.ScheduleRuntimeWatcher;
import io.oblevik.runtime.sync.UserRegionVersionRuntimeWatcher;
import io.oblevik.runtime.sync.VersionRuntimeWatcher;
import io.oblevik.runtime.sync.WatcherConfig;
import io.oblevik.runtime.sync.event.WatcherEventListener;
import io.oblevik.runtime.type.BooleanType;
import io.oblevik.runtime.type.IntegerType;
import io.oblevik.runtime.type.TypesDto;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;
import io.oblevik.runtime.version.system.SystemVersionCache;
import io.oblevik.runtime.version.system.SystemVersionProvider;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static io.oblevik.runtime.engine.config.ParamEngineConfigBuilder.paramEngineConfig;
import static lombok.AccessLevel.PUBLIC;

@Slf4j
public class OblevikEngineFactory {

    /**
     * Order values handed to withFunctionRepository for the two function repositories: the prop
     * repository gets 110 and the java one 120. How the engine ranks repositories by these numbers
     * is decided inside the engine configuration.
     */
    private final static int PROP_REPO_ORDER = 110;
    private final static int JAVA_REPO_ORDER = 120;
    /**
     * Stays null after the no-argument constructor until a data source is set; create() throws
     * OblevikRuntimeException while it is null.
     */
    @Getter
    private OblevikDataSource oblevikDataSource;
    /**
     * Passed to the engine constructor in create() and logged there; true unless changed before
     * create().
     */
    @Getter
    @Setter
    private boolean valueNeverNull = true;
    /**
     * When false, create() starts none of the polling watchers and the developer-mode watcher is
     * not started either; the diagnostic watchers are started regardless of this flag.
     */
    @Getter
    @Setter
    private boolean autoStartWatchers = true;
    /**
     * Enables domain caching.
     * One may disable domain cache (e.g. if such data is not used on runtime)
     */
    @Getter
    @Setter
    private boolean enableDomainCache = true;

    /**
     * Maximal number of concurrent parameter loads.
     */
    @Getter
    @Setter(AccessLevel.PUBLIC)
    private int maxConcurrentLoads = 3;

    /**
     * Handed to the domain cache in setupDomainCacheComponent, or at once by setSessionProvider if
     * the cache already exists. In developer mode create() overwrites it with a
     * DevModeUserProvider for the configured username.
     */
    @Setter
    private MpUserSessionProvider sessionProvider;

    /**
     * Per-watcher settings: create() passes each watcher its own WatcherConfig from here, and the
     * bulk watcher setters at the end of the class write into these same objects.
     */
    @Getter
    private final WatchersConfig watchersConfig = new WatchersConfig();

    @Getter
    private ExternalStorageDao externalStorageDao; //used by ParameterProvider

    @Getter
    private MpParameterProvider parameterProvider;
    @Getter
    private MpFunctionProvider functionProvider;
    @Getter
    private MpPropFunctionProvider propFunctionProvider;
    @Getter
    private PropFunctionInvoker propFunctionInvoker;
    @Getter
    private RhinoFunctionInvoker rhinoFunctionInvoker;
    @Getter
    private GroovyFunctionInvoker groovyFunctionInvoker;
    @Getter
    private FlowInvoker flowInvoker;
    /**
     * Built in create() only when supportedPython is true, so it stays null otherwise;
     * getPythonFunctionInvoker wraps it in an Optional on the same flag.
     */
    private PythonFunctionInvoker pythonFunctionInvoker;
    @Getter
    private MpDecodingStrategy decodingStrategy;

    /**
     * If no interceptor was set, create() fills this with a StdFunctionInterceptor over the new
     * engine; it is installed on the core engine only when that engine is a TordeTraEngine.
     */
    @Getter
    private FunctionInvokerInterceptor levelCreatorInterceptor;

    /**
     * Secures groovy sandbox.
     */
    @Setter
    private boolean groovySecured;
    /**
     * AI feature toggle.
     */
    @Getter
    @Setter
    private boolean aiModelEnabled;

    @Getter
    @Setter
    private boolean supportedPython;
    /**
     * Module names given by setExternalModulesForPython and passed to JepPythonProvider when the
     * Python invoker is built in create().
     */
    @Getter
    private List<String> sharedModules;
    @Getter
    @Setter
    private PythonInterpreterType pythonInterpreterType = PythonInterpreterType.SHARED_INTERPRETER;
    /**
     * Enables profiling.
     */
    @Getter
    @Setter
    private boolean profilerEnabled = false;
    /**
     * Strategy for storing call stack. Used for profiling.
     */
    @Getter
    @Setter
    private DiagnosticCallStackFlushStrategy diagnosticCallStackFlushStrategy = null;

    @Getter
    private DomainRuntimeWatcher domainRuntimeWatcher;
    /**
     * Null until create() builds it, unless redefineDomainCache supplied it beforehand;
     * setupDomainCacheComponent keeps a provider and manager that are already present.
     */
    @Getter
    private MpDomainCacheProvider domainCacheProvider;
    @Getter
    private DomainCacheManager domainCacheManager;
    @Getter
    private DomainCache domainCache;
    /**
     * The same instance is given to ProfileProvider and to ProfileRuntimeWatcher, so the watcher
     * refreshes the cache the provider reads.
     */
    private ProfileCache profileCache;
    @Getter
    private ProfileProvider profileProvider;
    @Getter
    private UserRegionVersionCache userRegionVersionCache;
    @Getter
    private UserRegionVersionProvider userRegionVersionProvider;

    /**
     * Each watcher field is set when its start method runs and stays null otherwise; destroy()
     * skips the null ones.
     */
    @Getter
    private ParamRuntimeWatcher paramRuntimeWatcher;
    @Getter
    private PreparedParamCache preparedParamCache;
    @Getter
    private FunctionRuntimeWatcher functionRuntimeWatcher;
    @Getter
    private FunctionCache functionCache;
    @Getter
    private VersionRuntimeWatcher versionRuntimeWatcher;
    @Getter
    private ProfileRuntimeWatcher profileRuntimeWatcher;
    @Getter
    private UserRegionVersionRuntimeWatcher userRegionVersionRuntimeWatcher;
    /**
     * Starts as a RuntimeVersionInterceptor in create(); developer mode swaps it for a
     * DeveloperModeInterceptor before the engine is built, so the engine receives the final one.
     */
    @Getter
    private VersionInterceptor versionInterceptor;
    @Getter
    private EffectiveVersionResolver effectiveVersionResolver;

    @Getter
    private MpScheduleProvider scheduleProvider;
    @Getter
    private ScheduleRuntimeWatcher scheduleRuntimeWatcher;
    @Getter
    private RefreshRuntimeWatcher refreshRuntimeWatcher;
    /**
     * Both configs are final and changed in place through their getters; they must be adjusted
     * before create(), where the queue and the flush service are built from them.
     */
    @Getter
    private final DiagnosticQueueConfig diagnosticQueueConfig = new DiagnosticQueueConfig();
    @Getter
    private final DiagnosticFlushConfig diagnosticFlushConfig = new DiagnosticFlushConfig();
    @Getter
    private DiagnosticQueue diagnosticQueue;
    @Getter
    private DiagnosticHeartbeatWatcher diagnosticHeartbeatWatcher;
    @Getter
    private DiagnosticRuntimeMetricWatcher diagnosticRuntimeMetricWatcher;
    @Getter
    private DiagnosticThreadStateSnapshotWatcher diagnosticThreadStateSnapshotWatcher;
    @Getter
    private DiagnosticFlushWatcher diagnosticFlushWatcher;
    /**
     * Read only in create() through handleDeveloperMode; changing it afterwards does not affect an
     * engine already built.
     */
    private boolean developerMode;
    @Getter
    private String username;
    @Getter
    private DevModeProvider devModeProvider;
    @Getter
    private DevModeWatcher devModeWatcher;

    /**
     * When true, prepareEngineConfiguration adds a FunctionArgumentDataTypeValidator to the
     * function invocation interceptors.
     */
    private boolean validateFunctionArgumentsDataTypes;

    /**
     * Objects exposed as globals to Rhino and Groovy functions under their map keys; they are not
     * registered with the Python invoker.
     */
    @Getter
    private Map<String, Object> customPlugins;
    @Getter
    private List<String> paramsToPrefetch;
    @Getter
    private List<String> functionsToPrefetch;
    /**
     * Maps a profile code to the region codes whose parameters are prefetched; filled by
     * addRegionForParametersPrefetch and read by startPrefetchers at the end of create().
     */
    private Map<String, List<String>> profileToRegionsForParametersPrefetch = new HashMap<>();
    @Getter
    private AttributeInterceptor attributeInterceptor;
    @Getter
    private WatcherEventListener watcherEventListener;

    /**
     * Collected by addFunctionInvocationInterceptor and passed as one list to the engine
     * configuration in create().
     */
    private List<FunctionInvocationInterceptor> functionInvocationInterceptors = new ArrayList<>();
    @Getter
    private Duration functionLogLevelCacheTTL = FunctionLogLevelCache.DEFAULT_TTL;

    @Getter
    private ExternalDataSourceProvider externalDataSourceProvider;
    @Getter
    private ExtSqlExecutor extSqlExecutor;
    @Getter
    @Setter
    private OutputLevelArraySeparator outputLevelArraySeparator = OutputLevelArraySeparator.COMMA;

    /**
     * Built in setDataSource from the version DAO and later handed to the version watcher, which
     * receives this same instance.
     */
    @Getter
    private SystemVersionCache systemVersionCache;
    @Getter
    private SystemVersionProvider systemVersionProvider;

    /**
     * Final holder of engine properties; setThrowOnNormalizeInputValueException writes into it,
     * and the same object is handed to the engine configuration builder.
     */
    @Getter
    private final Properties properties = new Properties();

    /**
     * A copy-on-write list, so listeners can be attached while others iterate; the same collection
     * object is given to FunctionLoggerCreator in create().
     */
    @Getter
    private final Collection<LogListener> logListeners = new CopyOnWriteArrayList<>();

    @Getter
    private Initializer paramInitializerImpl;
    @Getter
    private Initializer functionInitializerImpl;

    @Getter
    @Setter
    private Clock clock = new SystemClock();
    /**
     * Idle limit for prepared parameters, used to build a DefaultIdleChecker when no checker
     * exists yet.
     */
    @Getter
    private Duration maxIdleTime = Duration.ofHours(16);
    /**
     * There is no setter for this field; it is null until create() builds one, and setMaxIdleTime
     * resets it to null so the next create() uses the new duration.
     */
    @Getter
    private IdleChecker idleChecker;
    /**
     * When null, createReloader falls back to DefaultReloader; otherwise a PolicyBasedReloader
     * applies it.
     */
    @Getter
    private ReloadPolicy reloadPolicy;
    @Getter
    private Reloader reloader;
    @Getter
    private AsyncReloader asyncReloader;
    @Getter
    @Setter(PUBLIC)
    private String instanceName = "oblevik-engine";

    /**
     * Recorder of infrastructure events.
     */
    @Getter
    private final OblevikFlightRecorder flightRecorder = new OblevikFlightRecorder();

    @Getter
    private final Map<String, String> additionalBannerProperties = new java.util.HashMap<>();

    /** Maximal size of date parsing cache */
    @Getter
    @Setter(PUBLIC)
    private int dateCacheSize = 5_000;

    /** Maximal size of number parsing cache */
    @Getter
    @Setter(PUBLIC)
    private int numberCacheSize = 40_000;

    /** Maximal size of splitter cache */
    @Getter
    @Setter(PUBLIC)
    private int splitterCacheSize = 40_000;

    /** Maximal size of between matcher cache */
    @Getter
    @Setter(PUBLIC)
    private int betweenMatcherCacheSize = 10_000;

    /** Normalize matcher cells for external data sources */
    @Getter
    @Setter(PUBLIC)
    private boolean normalizeMatcherCellsForExternalSource = false;

    /**
     * Built in prepareEngineConfiguration with a comma delimiter and splitterCacheSize, and shared
     * by the in and not-in matchers.
     */
    @Getter
    private CachingSplitter splitter;
    /**
     * Built from betweenMatcherCacheSize and shared by all three between matchers.
     */
    @Getter
    private BetweenMatcherTokenSeparator tokenSeparator;

    @Getter
    @Setter(PUBLIC)
    private boolean groovyIndyCompilation;

    /**
     * Leaves every field derived from the data source null; a data source must be set through a
     * setter before create() or addExternalDataSource is called.
     */
    public OblevikEngineFactory() {
    }

    public void setOblevikDataSource(OblevikDataSource oblevikDataSource) {
        // The overload called next assigns the field again and rebuilds every derived object. It
        // replaces any previous data source without the warning that the DataSource overload
        // gives.
        this.oblevikDataSource = oblevikDataSource;
        setDataSource(oblevikDataSource);
    }

    public OblevikEngineFactory(OblevikDataSource oblevikDataSource) {
        // Goes straight to the OblevikDataSource overload, so no dialect detection runs on this
        // path.
        setDataSource(oblevikDataSource);
    }

    public OblevikEngineFactory(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        // Dialect detection runs on the raw DataSource before it is wrapped, because the
        // reflective URL lookup inspects the class of the object it is given.
        autoDetectAndSetDialectInRegistry(dataSource);
        setDataSource(new OblevikDbDataSource(dataSource, connectionInterceptor));
    }

    public OblevikEngineFactory(DataSource dataSource) {
        autoDetectAndSetDialectInRegistry(dataSource);
        setDataSource(new OblevikDbDataSource(dataSource));
    }

    /**
     * Once a OblevikDataSource is present, this overload only logs a warning and keeps the existing
     * one. That includes a data source passed to a constructor, so a later call here is ignored
     * rather than replacing it.
     */
    public final void setDataSource(DataSource dataSource) {
        if (oblevikDataSource != null) {
            log.warn("DataSource is already set {}", oblevikDataSource.datasourceInfo());
            return;
        }
        // Reached only when no data source is present: the dialect is detected, then the raw
        // source is wrapped and passed to the overload below.
        autoDetectAndSetDialectInRegistry(dataSource);
        setDataSource(new OblevikDbDataSource(dataSource));
    }

    public final void setDataSource(OblevikDataSource dataSource) {
        this.oblevikDataSource = dataSource;
        // Each call builds a fresh decoding strategy and external data source registry, so
        // external sources added before a later data-source change are not carried over.
        decodingStrategy = new MpDecodingStrategy();
        externalDataSourceProvider = new ExternalDataSourceProvider();
        // Only a database-backed source gets an external SQL executor and an external storage DAO;
        // for other sources these fields keep their previous value, null on a new factory.
        if (oblevikDataSource instanceof OblevikDbDataSource dbDataSource) {
            extSqlExecutor = new ExtSqlExecutor(externalDataSourceProvider, dbDataSource.getConnectionInterceptor(), flightRecorder);
            externalStorageDao = new ExternalStorageDao(dbDataSource.getDataSource(), dbDataSource.getConnectionInterceptor());
        }
        // System versions are read through the version DAO. The resulting provider is combined
        // below with the schedule provider to resolve effective versions, so it must be created
        // before EffectiveVersionFactory.
        SystemVersionFactory systemVersionFactory = new SystemVersionFactory(dataSource.getVersionDao());
        systemVersionCache = systemVersionFactory.getSystemVersionCache();
        systemVersionProvider = systemVersionFactory.getSystemVersionProvider();
        // Hands the decoding strategy and executor back to the data source; extSqlExecutor can be
        // null here for sources that are not database-backed.
        dataSource.setDataSource(decodingStrategy, extSqlExecutor);
        scheduleProvider = new MpScheduleProvider(dataSource.getVersionDao(), dataSource.getParamDao(), dataSource.getFunctionDao());
        EffectiveVersionFactory effectiveVersionFactory = new EffectiveVersionFactory(systemVersionProvider, scheduleProvider);
        effectiveVersionResolver = effectiveVersionFactory.getEffectiveVersionResolver();
        userRegionVersionCache = new UserRegionVersionCache();
        // The user-region version cache created just above is shared by this provider and by the
        // version and user-region watchers built later.
        userRegionVersionProvider = new UserRegionVersionProvider(oblevikDataSource.getDomainCacheJdbcDao(), userRegionVersionCache);
    }

    public void setValueNeverNull(boolean valueNeverNull) {
        this.valueNeverNull = valueNeverNull;
    }

    public void setMaxConcurrentLoads(int maxConcurrentLoads) {
        this.maxConcurrentLoads = maxConcurrentLoads;
    }

    public void setSessionProvider(MpUserSessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
        // If create() already ran, the existing domain cache is updated at once; otherwise the
        // provider is applied during create().
        if (domainCache != null) {
            domainCache.setUserSessionProvider(sessionProvider);
        }
    }

    public void setAutoStartWatchers(boolean autoStartWatchers) {
        this.autoStartWatchers = autoStartWatchers;
    }

    /**
     * Best practice is to use method {@link #setCustomPlugins(Map)}.
     */
    @Deprecated
    public void setRhinoPlugins(Map<String, Object> rhinoPlugins) {
        // Writes the same field as setCustomPlugins, so the two calls overwrite each other.
        customPlugins = rhinoPlugins;
    }

    /**
     * Setup external custom objects (plugins) to use them in function (e.g. in groovy expressions)
     */
    public void setCustomPlugins(Map<String, Object> customPlugins) {
        this.customPlugins = customPlugins;
    }

    public void setParamsToPrefetch(List<String> paramsToPrefetch) {
        this.paramsToPrefetch = paramsToPrefetch;
    }

    public void setFunctionsToPrefetch(List<String> functionsToPrefetch) {
        this.functionsToPrefetch = functionsToPrefetch;
    }

    public void addRegionForParametersPrefetch(String profileCode, String regionCode) {
        // Blank codes are rejected before anything is stored. Duplicates are kept: adding ("P",
        // "R") twice gives P -> [R, R].
        if (StringUtils.isBlank(profileCode)) throw new IllegalArgumentException("profileCode should not be blank");
        if (StringUtils.isBlank(regionCode)) throw new IllegalArgumentException("regionCode should not be blank");
        profileToRegionsForParametersPrefetch.computeIfAbsent(profileCode, key -> new ArrayList<>()).add(regionCode);
    }

    /**
     * Builds the engine from the current settings, so every setter that should take effect has to
     * be called before this. The order of steps matters: later steps read fields that earlier
     * steps assign. If no data source was set, this fails at once with a OblevikRuntimeException.
     */
    public OblevikEngineImpl create() {

        log.info("creating Oblevik Runtime component...");
        // Checked first because setDataSource is what creates externalDataSourceProvider, and the
        // next line dereferences it.
        if (oblevikDataSource == null) throw new OblevikRuntimeException("Illegal OblevikEngineFactory usage: no dataSource found");

        // Normalization and the clock are pushed into the executor only when at least one external
        // data source was registered.
        if (externalDataSourceProvider.hasExternalDataSources()) {
            extSqlExecutor.setNormalizeMatcherCells(normalizeMatcherCellsForExternalSource);
            extSqlExecutor.setClock(clock);
            printExternalDataSources();
        }

        // One log-level cache with the configured TTL, shared through the logger creator by the
        // Rhino, Groovy and Python invokers.
        FunctionLogLevelCache logLevelCache = new FunctionLogLevelCache(functionLogLevelCacheTTL);

        FunctionLoggerCreator functionLoggerCreator = new FunctionLoggerCreator(logListeners, logLevelCache);

        // The invokers are built before the engine exists; FlowInvoker wraps the Groovy invoker
        // and receives the engine only after it is constructed further down.
        propFunctionProvider = new MpPropFunctionProvider();
        propFunctionInvoker = new PropFunctionInvoker();
        rhinoFunctionInvoker = new RhinoFunctionInvoker(functionLoggerCreator);
        groovyFunctionInvoker = new GroovyFunctionInvoker(functionLoggerCreator, groovySecured, groovyIndyCompilation);
        flowInvoker = new FlowInvoker(groovyFunctionInvoker);

        // When supportedPython is false the invoker stays null, and it is still passed to the
        // config builder together with that flag.
        if (supportedPython) {
            pythonFunctionInvoker = createPythonFunctionInvoker(functionLoggerCreator);
        }

        preparedParamCache = new MapPreparedParamCache();
        functionCache = new MapFunctionCache();
        // AI support is chosen once here: when enabled, the service comes from
        // ParameterAiModelServiceImpl.create(); otherwise a no-op implementation is used.
        ParameterAiModelService parameterAiModelService = aiModelEnabled
                ? ParameterAiModelServiceImpl.create()
                : new NoOpParameterAiModelService();
        // The parameter provider takes the concurrency limit, the external storage DAO and the SQL
        // executor; the last two come from setDataSource and are null for sources that are not
        // database-backed.
        parameterProvider = new MpParameterProvider(oblevikDataSource.getParamDao(), externalStorageDao, maxConcurrentLoads, parameterAiModelService, extSqlExecutor);
        functionProvider = new MpFunctionProvider(oblevikDataSource.getFunctionDao());

        profileCache = new ProfileCache();
        profileProvider = new ProfileProvider(profileCache, oblevikDataSource.getVersionDao());

        // The production version interceptor is registered with the data source here; developer
        // mode may replace it on both this field and the data source before the engine is built.
        versionInterceptor = new RuntimeVersionInterceptor(scheduleProvider, profileProvider);
        oblevikDataSource.setParamInterceptor(versionInterceptor);
        oblevikDataSource.setClock(clock);

        // Keeps a checker left from an earlier create(); setMaxIdleTime clears it so that a new
        // maxIdleTime is picked up.
        if (idleChecker == null) {
            idleChecker = new DefaultIdleChecker(maxIdleTime, clock);
        }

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
        // The shared types must be initialized before prepareEngineConfiguration, because it reads
        // them back from OblevikContext when registering them with the engine.
        OblevikContext.initialize(typesDto);
        // Cache sizes are set through static methods on the parser classes, so they apply to those
        // classes as a whole and not to this factory alone.
        CachingDateParser.setCacheSize(dateCacheSize);
        CachingNumberParser.setCacheSize(numberCacheSize);

        // Config preparation reads the providers, invokers and caches built above, so it must run
        // after them.
        ParamEngineConfig conf = prepareEngineConfiguration();
        ParamEngine paramEngine = new ParamEngineFactory().createParamEngine(conf);
        log.debug("created core engine: {}", paramEngine);

        // Must run before the engine is constructed, because it can replace versionInterceptor and
        // sessionProvider, which the engine and the domain cache read next.
        handleDeveloperMode();

        // Keeps a cache already supplied by redefineDomainCache; the cache is created even when
        // enableDomainCache is false and is passed to the engine either way.
        createDomainCache();
        log.debug("using value-never-null mode: {}", valueNeverNull);

        diagnosticQueue = new DiagnosticQueue(diagnosticQueueConfig);

        // A queue-backed flush strategy is created when none was set, whether profiling is on or
        // not; it feeds the diagnostic engine and the diagnostic attribute interceptor.
        if (diagnosticCallStackFlushStrategy == null) {
            diagnosticCallStackFlushStrategy = new QueueDiagnosticCallStackFlushStrategy(diagnosticQueue);
        }

        // Profiling selects the diagnostic engine, which also takes the call-stack flush strategy.
        // Both variants get the same core engine, domain cache, version interceptor, null mode and
        // instance name.
        OblevikEngineImpl engine = profilerEnabled
                ? new DiagnosticOblevikEngine(paramEngine, domainCache, versionInterceptor, valueNeverNull, instanceName, diagnosticCallStackFlushStrategy)
                : new OblevikEngineImpl(paramEngine, domainCache, versionInterceptor, valueNeverNull, instanceName);
        // The flow invoker and the logger creator were built before the engine existed, so they
        // receive it only now.
        flowInvoker.setOblevikEngine(engine);
        functionLoggerCreator.setOblevikEngine(engine);

        // An engine already set on the strategy is left in place.
        if (!decodingStrategy.hasEngineConfigured()) {
            decodingStrategy.setEngine(engine);
        }

        // When domain caching is off, the cache is never connected to a manager, and no DOMAIN
        // global objects or domain watcher are created.
        if (enableDomainCache) {
            log.debug("creating domain cache component...");
            setupDomainCacheComponent(domainCache, engine);
        }

        // Plugins are registered after the engine exists because each script runtime receives
        // wrappers around it.
        registerRhinoPlugins(engine); //default rhino repo
        registerGroovyPlugins(engine); //external groovy repo
        if (supportedPython) {
            registerPythonPlugins(engine); // external python repo
        }

        if (levelCreatorInterceptor == null) {
            levelCreatorInterceptor = new StdFunctionInterceptor(engine);
        }

        // Only a TordeTraEngine accepts the interceptor here; for other core engine types the
        // interceptor is kept on the factory but not installed by this code.
        if (paramEngine instanceof TordeTraEngine) {
            log.debug("installing function invocation interceptor");
            ((TordeTraEngine) paramEngine).setInvokerInterceptor(levelCreatorInterceptor);
        }

        // Initializers come first because the async reloader built in createReloader takes the
        // parameter initializer, and the watchers started next take that reloader.
        createInitializers(engine);
        createReloader(engine);

        // Snapshot data sources skip all polling watchers, even when autoStartWatchers is true.
        if (autoStartWatchers && !isSnapshotDatasource()) {
            log.debug("automatically starting runtime watchers...");
            startParamWatcher(watchersConfig.getParamWatcherConfig());
            startFunctionWatcher(watchersConfig.getFunctionWatcherConfig());
            startDomainWatcher(watchersConfig.getDomainWatcherConfig());
            startVersionWatcher(watchersConfig.getVersionWatcherConfig());
            startProfileWatcher(watchersConfig.getProfileWatcherConfig());
            startUserRegionVersionRuntimeWatcher(watchersConfig.getUserRegionVersionWatcherConfig());
            // The schedule watcher reads its config straight from watchersConfig; the others
            // receive theirs as an argument.
            startScheduleWatcher();
            startRefreshWatcher(watchersConfig.getRefreshWatcherConfig());
        }

        // Diagnostics start without any condition, after the watchers and before prefetching.
        prepareDiagnostics(engine);

        log.info("successfully created Oblevik Runtime component.");

        // Any exception while logging the configuration is caught and logged at debug level, so it
        // cannot make create() fail.
        logEngineConfiguration(engine);

        // Prefetch runs last so that the engine, initializers and reloader it uses are complete.
        startPrefetchers(engine);

        return engine;
    }

    private boolean isSnapshotDatasource() {
        return oblevikDataSource instanceof OblevikSnapshotDataSource;
    }

    private void autoDetectAndSetDialectInRegistry(DataSource dataSource) {
        // The dialect registry is read and written through static methods, so the first detected
        // or configured dialect is kept and later factories skip detection.
        if (DialectRegistry.getDialect() != null) {
            log.debug("Dialect already configured, skipping auto-detection");
            return;
        }

        try {
            // A null URL leaves the registry untouched, and any exception from parsing or setting
            // the dialect is logged at debug level and swallowed.
            String jdbcUrl = extractJdbcUrlFromDataSource(dataSource);
            if (jdbcUrl != null) {
                String detectedDialect = DialectParser.getDatabaseDialect(jdbcUrl);
                log.info("Auto-detected database dialect from JDBC URL: {}", detectedDialect);
                DialectRegistry.set(detectedDialect);
            }
        } catch (Exception e) {
            log.debug("Could not auto-detect dialect from DataSource, using default", e);
        }
    }

    // reads the JDBC URL reflectively, as DataSource itself does not expose it
    private String extractJdbcUrlFromDataSource(DataSource dataSource) {
        try {
            // getMethod finds only public methods, so a DataSource class without a public
            // getJdbcUrl() ends in the catch and yields null.
            Method getJdbcUrl = dataSource.getClass().getMethod("getJdbcUrl");
            Object url = getJdbcUrl.invoke(dataSource);
            return url != null ? url.toString() : null;
        } catch (Exception e) {
            log.debug("Could not extract JDBC URL from DataSource", e);
            return null;
        }
    }

    private void prepareDiagnostics(OblevikEngineImpl engine) {
        // Runtime info is saved before the heartbeat starts, and the watchers that fill
        // diagnosticQueue start before the flush watcher that persists its events.
        saveDiagnosticRuntimeInfo(engine);
        startDiagnosticHeartbeatWatcher(engine);
        startDiagnosticRuntimeMetricWatcher(engine);
        startDiagnosticThreadStateSnapshotWatcher(engine);
        startDiagnosticFlushWatcher();
    }

    private void saveDiagnosticRuntimeInfo(OblevikEngineImpl engine) {
        try {
            // Failures here are logged at error level and not rethrown, so a failing save does not
            // stop engine creation.
            DiagnosticRuntimeInfo info = new DiagnosticRuntimeInfoFactory().create(engine.getInstanceId(), engine.getInstanceName());
            oblevikDataSource.getDiagnosticRuntimeInfoDao().save(info);
            log.debug("Saved diagnostic runtime info, instanceId={}", info.getInstanceId());
        } catch (Exception e) {
            log.error("Failed to save diagnostic runtime info", e);
        }
    }

    private void startDiagnosticHeartbeatWatcher(OblevikEngineImpl engine) {
        // Gets the same runtime-info DAO and the same instance id that were used for the saved
        // runtime info.
        diagnosticHeartbeatWatcher = new DiagnosticHeartbeatWatcher(
                oblevikDataSource.getDiagnosticRuntimeInfoDao(),
                engine.getInstanceId()
        );
        diagnosticHeartbeatWatcher.start();
    }

    private void startDiagnosticRuntimeMetricWatcher(OblevikEngineImpl engine) {
        // This watcher and the thread-state one share diagnosticQueue with the flush watcher
        // below, and both are tagged with the engine's instance id.
        diagnosticRuntimeMetricWatcher = new DiagnosticRuntimeMetricWatcher(
                diagnosticQueue,
                new DiagnosticRuntimeMetricCollector(),
                engine.getInstanceId()
        );
        diagnosticRuntimeMetricWatcher.start();
    }

    private void startDiagnosticThreadStateSnapshotWatcher(OblevikEngineImpl engine) {
        diagnosticThreadStateSnapshotWatcher = new DiagnosticThreadStateSnapshotWatcher(
                diagnosticQueue,
                new DiagnosticThreadStateCollector(ManagementFactory.getThreadMXBean()),
                engine.getInstanceId()
        );
        diagnosticThreadStateSnapshotWatcher.start();
    }

    private void startDiagnosticFlushWatcher() {
        // One persister for each diagnostic event kind (runtime metrics, call-stack reports and
        // thread-state snapshots), each with its own DAO from the data source.
        List<DiagnosticEventPersister<?>> persisters = List.of(
                new RuntimeMetricsDiagnosticEventPersister(oblevikDataSource.getDiagnosticRuntimeMetricDao()),
                new CallStackReportDiagnosticEventPersister(oblevikDataSource.getDiagnosticCallStackReportDao()),
                new ThreadStateSnapshotDiagnosticEventPersister(oblevikDataSource.getDiagnosticThreadStateSnapshotDao())
        );
        // The flush service combines the shared queue, the persisters and diagnosticFlushConfig,
        // and the watcher is built around that service.
        DiagnosticFlushService flushService = new DiagnosticFlushService(diagnosticQueue, persisters, diagnosticFlushConfig);
        diagnosticFlushWatcher = new DiagnosticFlushWatcher(flushService);
        diagnosticFlushWatcher.start();
    }

    private void logEngineConfiguration(OblevikEngineImpl engine) {
        try {
            new OblevikEngineConfigurationLogger(this, engine).logConfiguration();
        } catch (Exception e) {
            log.debug("Failed to log engine configuration", e);
        }
    }

    private PythonFunctionInvoker createPythonFunctionInvoker(FunctionLoggerCreator functionLoggerCreator) {
        // Interpreter type, shared modules and flight recorder are read only at create() time, so
        // their setters must be called before create().
        JepPythonProvider provider = new JepPythonProvider(pythonInterpreterType, sharedModules, flightRecorder);
        return new PythonFunctionInvoker(provider, functionLoggerCreator);
    }

    private ParamEngineConfig prepareEngineConfiguration() {

        // Both helpers are also stored on the factory, so callers can reach the same instances
        // through the getters after create().
        splitter = new CachingSplitter(',', splitterCacheSize);
        tokenSeparator = new BetweenMatcherTokenSeparator(betweenMatcherCacheSize);

        // Annotation scanning is turned off, and repositories, invokers, types and matchers are
        // registered explicitly in this chain.
        ParamEngineConfigBuilder builder = paramEngineConfig()
                .withAnnotationScanDisabled()
                // parameter repo
                .withParameterRepositories(parameterProvider)
                // function repos
                .withFunctionRepository("repo:prop", PROP_REPO_ORDER, propFunctionProvider)
                .withFunctionRepository("repo:java", JAVA_REPO_ORDER, functionProvider)
                // function invokers
                .withFunctionInvoker("prop", propFunctionInvoker)
                .withFunctionInvoker("rhino", rhinoFunctionInvoker)
                .withFunctionInvoker("groovy", groovyFunctionInvoker)
                .withFunctionInvoker("flow", flowInvoker)
                .withFunctionInvoker("python", pythonFunctionInvoker, supportedPython)

                .withFunctionInvocationInterceptors(functionInvocationInterceptors)
                //Prepared parameter cache
                .withParameterCache(preparedParamCache)
                //Function refs cache
                .withFunctionCache(functionCache)
                //types
                .withType("number", OblevikContext.getNumberType())
                .withType("integer", OblevikContext.getIntegerType())
                .withType("string", OblevikContext.getStringType())
                .withType("boolean", OblevikContext.getBooleanType())
                .withType("date", OblevikContext.getDateType())
                .withType("datetime", OblevikContext.getDatetimeType())
                .withType("localDate", OblevikContext.getLocalDateType())
                .withType("localDateTime", OblevikContext.getLocalDateTimeType())
                // matchers
                .withMatcher("between/ie", new BetweenMatcher(true, false, tokenSeparator))
                .withMatcher("between/ei", new BetweenMatcher(false, true, tokenSeparator))
                .withMatcher("between/ii", new BetweenMatcher(true, true, tokenSeparator))
                .withMatcher("in", new InMatcher(splitter))
                .withMatcher("not-in", new NotInMatcher(splitter))
                .withMatcher("contains/any", new ContainsAnyMatcher())
                .withMatcher("contains/all", new ContainsAllMatcher())
                .withMatcher("contains/none", new ContainsNoneMatcher())
                .withMatcher("text/regex", new RegexMatcher())
                .withMatcher("text/like", new LikeMatcher())
                // output level separator
                .withOutputLevelArraySeparator(outputLevelArraySeparator)
                // idle checker
                .withIdleChecker(idleChecker)
                // flight recorder
                .withFlightRecorder(flightRecorder)
                // properties
                .withProperties(properties);

        log.info("using idle checker: {}", idleChecker);

        // The validator is added to the builder after the list of registered interceptors.
        if (validateFunctionArgumentsDataTypes) {
            builder.withFunctionInvocationInterceptor(new FunctionArgumentDataTypeValidator());
        }

        return builder.build();
    }

    private void registerPythonPlugins(OblevikEngineImpl engine) {
        // standard functions
        pythonFunctionInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoOblevik(engine));
        // HYPERON and OBLEVIK each get their own RhinoOblevik over the same engine. Unlike Rhino
        // and Groovy, Python gets no MPP binding and no custom plugins.
        pythonFunctionInvoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoOblevik(engine));
        pythonFunctionInvoker.addGlobalObject(FunctionCode.STR, RhinoStr.INSTANCE);
        pythonFunctionInvoker.addGlobalObject(FunctionCode.UTIL, RhinoUtil.INSTANCE);
        pythonFunctionInvoker.addGlobalObject(FunctionCode.MATH, RhinoMath.INSTANCE);
        pythonFunctionInvoker.addGlobalObject(FunctionCode.DATE, RhinoDate.INSTANCE);
        pythonFunctionInvoker.addGlobalObject(FunctionCode.TYPE, new RhinoType());
        // DOMAIN is exposed only when domain caching is on, matching the domain cache setup in
        // create().
        if (enableDomainCache) {
            pythonFunctionInvoker.addGlobalObject(FunctionCode.DOMAIN, new RhinoDomain(engine));
        }
    }

    private void registerGroovyPlugins(OblevikEngineImpl engine) {
        //standard functions
        groovyFunctionInvoker.addGlobalObject(FunctionCode.STR, RhinoStr.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.UTIL, RhinoUtil.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.MATH, RhinoMath.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.DATE, RhinoDate.INSTANCE);
        groovyFunctionInvoker.addGlobalObject(FunctionCode.TYPE, new RhinoType());
        // MPP, HYPERON and OBLEVIK each get a separate RhinoOblevik wrapper around the same
        // engine.
        groovyFunctionInvoker.addGlobalObject(FunctionCode.MPP, new RhinoOblevik(engine));
        groovyFunctionInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoOblevik(engine));
        groovyFunctionInvoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoOblevik(engine));

        if (enableDomainCache) {
            groovyFunctionInvoker.addGlobalObject(FunctionCode.DOMAIN, new RhinoDomain(engine));
        }

        // Custom plugins are added after the standard objects, so a custom key equal to a standard
        // code is the later addGlobalObject call for that key.
        if (customPlugins != null) {
            for (Map.Entry<String, Object> entry : customPlugins.entrySet()) {
                groovyFunctionInvoker.addGlobalObject(entry.getKey(), entry.getValue());
            }
        }
    }

    private void handleDeveloperMode() {
        // The configured username is logged and used as given, even when it is null.
        if (developerMode) {
            log.info("runtime mode: dev");
            log.info("devmode user: {}", username);
            setupDeveloperMode();
        } else {
            log.info("runtime mode: production");
        }
    }

    private void setupDeveloperMode() {
        // Developer mode builds its DAO from the underlying JDBC DataSource, so it applies only to
        // database-backed sources; any other source keeps the production interceptor and only logs
        // a warning.
        if (oblevikDataSource instanceof OblevikDbDataSource dbDataSource) {
            DevModeJdbcDao dao = new DevModeJdbcDao(dbDataSource.getDataSource(), dbDataSource.getConnectionInterceptor());
            devModeProvider = new DevModeProvider(dao, scheduleProvider);
            // A fresh runtime interceptor is wrapped, together with the perspective and the
            // username, by the developer-mode interceptor, which then replaces the one from
            // create() on both the field and the data source.
            RuntimeVersionInterceptor runtimeVersionInterceptor = new RuntimeVersionInterceptor(scheduleProvider, profileProvider);
            DevModePerspective devModePerspective = new DevModePerspective(devModeProvider, runtimeVersionInterceptor);
            versionInterceptor = new DeveloperModeInterceptor(runtimeVersionInterceptor, devModePerspective, username);
            // Replaces any session provider set by the caller, so the domain cache set up later
            // sees the developer-mode user.
            sessionProvider = new DevModeUserProvider(username);
            oblevikDataSource.setParamInterceptor(versionInterceptor);
            devModeWatcher = new DevModeWatcher(devModeProvider);
            devModeWatcher.setConfig(watchersConfig.getDevModeWatcherConfig());
            // Unlike the other watchers, this one starts inside handleDeveloperMode, before the
            // engine exists.
            if (autoStartWatchers) {
                devModeWatcher.start();
            }
        } else {
            log.warn("Debug mode not supported for dataSource " + oblevikDataSource);
        }
    }

    private void createDomainCache() {
        if (domainCache == null) {
            domainCache = new MpDomainCache();
        }
    }

    private void setupDomainCacheComponent(DomainCache domain, OblevikEngineImpl engine) {

        if (attributeInterceptor != null) {
            log.info("using domain attribute interceptor: {}", attributeInterceptor);
        }

        // Attribute values are resolved through the engine, optionally through the interceptor,
        // which profiling wraps in a diagnostic one.
        AttributeValueResolver resolver = new AttributeValueResolver(engine);
        AttributeInterceptor effectiveInterceptor = resolveAttributeInterceptor(engine);
        AttributeValueProvider provider = new AttributeValueProvider(resolver, effectiveInterceptor);
        // A manager supplied through redefineDomainCache is kept, and only its provider gets the
        // new attribute value provider. Otherwise the provider and manager are built from the
        // domain DAO, the effective version resolver and the user-region version provider.
        if (domainCacheManager == null) {
            domainCacheProvider = new MpDomainCacheProvider(oblevikDataSource.getDomainCacheJdbcDao(), effectiveVersionResolver, userRegionVersionProvider, provider);
            domainCacheManager = new MpDomainCacheManager(domainCacheProvider, effectiveVersionResolver, new MpDomainRefreshController(oblevikDataSource.getDomainCacheJdbcDao()));
        } else {
            domainCacheProvider.setAttributeValueProvider(provider);
        }

        // The session provider passed here is the one in effect after handleDeveloperMode.
        domain.setup(domainCacheManager);
        domain.setUserSessionProvider(sessionProvider);
        domain.setVersionJdbcDao(oblevikDataSource.getVersionDao());
    }

    private AttributeInterceptor resolveAttributeInterceptor(OblevikEngineImpl engine) {
        // Without profiling, the configured interceptor, possibly null, is used as it is. With
        // profiling it is wrapped so that attribute calls are reported through the call-stack
        // flush strategy, together with the instance id.
        if (!profilerEnabled) return attributeInterceptor;

        return new DiagnosticAttributeInterceptor(diagnosticCallStackFlushStrategy, engine.getInstanceId(), attributeInterceptor);
    }

    private void registerRhinoPlugins(OblevikEngineImpl engine) {
        //standard functions
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.STR, RhinoStr.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.UTIL, RhinoUtil.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.MATH, RhinoMath.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.DATE, RhinoDate.INSTANCE);
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.TYPE, new RhinoType());
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.MPP, new RhinoOblevik(engine));
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoOblevik(engine));
        rhinoFunctionInvoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoOblevik(engine));

        if (enableDomainCache) {
            rhinoFunctionInvoker.addGlobalObject(FunctionCode.DOMAIN, new RhinoDomain(engine));
        }

        //rhino plugins
        if (customPlugins != null) {
            for (Map.Entry<String, Object> entry : customPlugins.entrySet()) {
                rhinoFunctionInvoker.addGlobalObject(entry.getKey(), entry.getValue());
            }
        }

        // The global objects are printed only when debug logging is on, so Printer is not called
        // otherwise.
        if (log.isDebugEnabled()) {
            log.debug("rhino invoker initialized with such global objects: {}", Printer.print(rhinoFunctionInvoker.getGlobalObjects().entrySet(), "global variables"));
        }
    }

    private void printExternalDataSources() {
        // Lists the main source and each registered external source by code; create() calls this
        // only when external sources exist.
        log.info("default datasource: {}", oblevikDataSource.datasourceInfo());
        for (String code : externalDataSourceProvider.listExternalDataSources()) {
            DataSource ext = externalDataSourceProvider.getDataSource(code);
            log.info("external datasource: {} -> {}", code, ext);
        }
    }

    public ParamRuntimeWatcher startParamWatcher(WatcherConfig config) {
        // Uses the reloader and the caches built by create(), so it must not run before them;
        // devModeProvider is null outside developer mode.
        paramRuntimeWatcher = new ParamRuntimeWatcher(parameterProvider, preparedParamCache, devModeProvider, oblevikDataSource.getSessionDao(), reloader);
        paramRuntimeWatcher.setConfig(config);
        paramRuntimeWatcher.setEventListener(watcherEventListener);
        paramRuntimeWatcher.start();
        return paramRuntimeWatcher;
    }

    public FunctionRuntimeWatcher startFunctionWatcher(WatcherConfig config) {
        // Receives the function cache and the Groovy invoker built in create(), so both must
        // already exist.
        functionRuntimeWatcher = new FunctionRuntimeWatcher(functionProvider, functionCache, groovyFunctionInvoker);
        functionRuntimeWatcher.setConfig(config);
        functionRuntimeWatcher.setEventListener(watcherEventListener);
        functionRuntimeWatcher.start();
        return functionRuntimeWatcher;
    }

    public VersionRuntimeWatcher startVersionWatcher(WatcherConfig config) {
        // Delegates to createVersionWatcher, which already stores the watcher in the field, then
        // starts it.
        versionRuntimeWatcher = createVersionWatcher(config);
        versionRuntimeWatcher.start();
        return versionRuntimeWatcher;
    }

    public VersionRuntimeWatcher createVersionWatcher(WatcherConfig config) {
        // Receives the function cache, the prepared-parameter cache, the system version cache and
        // the user-region version cache, the same instances used by the rest of the engine.
        versionRuntimeWatcher = new VersionRuntimeWatcher(
                oblevikDataSource.getVersionDao(), functionCache, preparedParamCache, systemVersionCache, userRegionVersionCache
        );
        versionRuntimeWatcher.setConfig(config);
        return versionRuntimeWatcher;
    }

    private ProfileRuntimeWatcher startProfileWatcher(WatcherConfig config) {
        profileRuntimeWatcher = new ProfileRuntimeWatcher(oblevikDataSource.getVersionDao(), profileCache);
        profileRuntimeWatcher.setConfig(config);
        profileRuntimeWatcher.start();
        return profileRuntimeWatcher;
    }

    private UserRegionVersionRuntimeWatcher startUserRegionVersionRuntimeWatcher(WatcherConfig config) {
        userRegionVersionRuntimeWatcher = createUserRegionVersionWatcher(config);
        userRegionVersionRuntimeWatcher.start();
        return userRegionVersionRuntimeWatcher;
    }

    public UserRegionVersionRuntimeWatcher createUserRegionVersionWatcher(WatcherConfig config) {
        // Unlike createVersionWatcher, this returns the watcher without storing it; only
        // startUserRegionVersionRuntimeWatcher records it in the field that destroy() stops.
        UserRegionVersionRuntimeWatcher watcher = new UserRegionVersionRuntimeWatcher(oblevikDataSource.getVersionDao(), userRegionVersionCache);
        watcher.setConfig(config);
        return watcher;
    }

    public ScheduleRuntimeWatcher startScheduleWatcher() {
        // The config comes from watchersConfig, not from a parameter.
        scheduleRuntimeWatcher = new ScheduleRuntimeWatcher(scheduleProvider);
        scheduleRuntimeWatcher.setConfig(watchersConfig.getScheduleRuntimeWatcherConfig());
        scheduleRuntimeWatcher.start();
        return scheduleRuntimeWatcher;
    }

    public RefreshRuntimeWatcher startRefreshWatcher(WatcherConfig config) {
        // Needs the reloader from create(); extSqlExecutor is passed as setDataSource left it and
        // may be null for sources that are not database-backed.
        refreshRuntimeWatcher = new RefreshRuntimeWatcher(preparedParamCache, reloader, flightRecorder, extSqlExecutor, clock);
        refreshRuntimeWatcher.setConfig(config);
        refreshRuntimeWatcher.start();
        return refreshRuntimeWatcher;
    }

    public DomainRuntimeWatcher startDomainWatcher(WatcherConfig watcherConf) {
        // When domain caching is off, nothing is created and the current field value is returned,
        // null unless set earlier. The cast requires the domain cache manager to implement
        // WatcherDomainCacheManager, otherwise it throws ClassCastException.
        if (enableDomainCache) {
            domainRuntimeWatcher = new DomainRuntimeWatcher((WatcherDomainCacheManager) domainCacheManager);
            domainRuntimeWatcher.setConfig(watcherConf);
            domainRuntimeWatcher.start();
        }
        return domainRuntimeWatcher;
    }

    private void startPrefetchers(OblevikEngine engine) {
        // Each prefetch kind runs only when its list or map is non-empty; CollectionUtils treats a
        // null list as empty.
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

    private void createInitializers(OblevikEngine engine) {
        // The parameter initializer is shared by the async reloader and the simple parameter
        // prefetch.
        paramInitializerImpl = new ParamInitializerImpl(engine);
        functionInitializerImpl = new FunctionInitializerImpl(engine, oblevikDataSource.getFunctionDao());
    }

    private void createReloader(OblevikEngine engine) {
        // devModeProvider and username are null outside developer mode unless they were set.
        asyncReloader = new AsyncReloader(paramInitializerImpl, maxConcurrentLoads, engine, devModeProvider, username);

        // A set policy selects the policy-based reloader; both variants take the version and
        // parameter DAOs and delegate to the same async reloader.
        if (reloadPolicy != null) {
            reloader = new PolicyBasedReloader(oblevikDataSource.getVersionDao(), oblevikDataSource.getParamDao(), reloadPolicy, asyncReloader);
        } else {
            reloader = new DefaultReloader(oblevikDataSource.getVersionDao(), oblevikDataSource.getParamDao(), asyncReloader);
        }
        log.info("created param reloader: {}", reloader);
        log.info("using reloading policy: {}", reloadPolicy);
    }

    private void startParameterPrefetch(OblevikEngine engine) {
        log.debug("startParameterPrefetch, starting to process parameters (async) ...");
        PrefetchStrategy prefetchStrategy = new SimplePrefetchStrategy(paramInitializerImpl, paramsToPrefetch);
        // Handed to PrefetchStrategyAsyncExecutor, which the log line above marks as asynchronous.
        PrefetchStrategyAsyncExecutor.execute(prefetchStrategy);
    }

    private void startParametersByRegionsPrefetch(OblevikEngine engine) {
        log.debug("startParametersByRegionsPrefetch, starting to process parameters (async) ...");
        // This strategy gets its own ParamInitializerImpl instead of the shared
        // paramInitializerImpl, along with the parameter DAO and the profile-to-region map.
        Initializer initializer = new ParamInitializerImpl(engine);
        PrefetchStrategy prefetchStrategy = new ParametersByRegionsPrefetchStrategy(initializer, oblevikDataSource.getParamDao(), profileToRegionsForParametersPrefetch);
        PrefetchStrategyAsyncExecutor.execute(prefetchStrategy);
    }

    private void startFunctionPrefetch(OblevikEngine engine) {
        log.debug("starting to process functions (async) ...");
        PrefetchStrategy prefetchStrategy = new SimplePrefetchStrategy(functionInitializerImpl, functionsToPrefetch);
        PrefetchStrategyAsyncExecutor.execute(prefetchStrategy);
    }

    public void destroy() {
        log.info("closing oblevik-runtime components...");

        // The reloader is closed before the watchers that hold it are stopped.
        if (asyncReloader != null) {
            asyncReloader.close();
        }

        // All thirteen watcher fields are listed; those never started are null and skipped, so
        // destroy() works whichever watchers were started.
        BaseWatcher[] watchers = {paramRuntimeWatcher, functionRuntimeWatcher, versionRuntimeWatcher, profileRuntimeWatcher, userRegionVersionRuntimeWatcher, scheduleRuntimeWatcher, domainRuntimeWatcher, devModeWatcher, refreshRuntimeWatcher, diagnosticHeartbeatWatcher, diagnosticRuntimeMetricWatcher, diagnosticThreadStateSnapshotWatcher, diagnosticFlushWatcher};
        for (BaseWatcher watcher : watchers) {
            if (watcher != null) {
                watcher.stop();
            }
        }

        // Null when create() never ran.
        if (preparedParamCache != null) {
            preparedParamCache.invalidate();
        }

    }

    public void setLevelCreatorInterceptor(FunctionInvokerInterceptor levelCreatorInterceptor) {
        this.levelCreatorInterceptor = levelCreatorInterceptor;
    }

    @Deprecated(forRemoval = true)
    public void setEnableDomainCache(boolean enableDomainCache) {
        // When false, create() skips the domain component setup, the DOMAIN script globals and the
        // domain watcher.
        this.enableDomainCache = enableDomainCache;
    }

    public void setAttributeInterceptor(AttributeInterceptor attributeInterceptor) {
        this.attributeInterceptor = attributeInterceptor;
    }

    public void setWatcherEventListener(WatcherEventListener watcherEventListener) {
        this.watcherEventListener = watcherEventListener;
    }

    public boolean isDeveloperMode() {
        return developerMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setValidateFunctionArgumentsDataTypes(boolean validateFunctionArgumentsDataTypes) {
        this.validateFunctionArgumentsDataTypes = validateFunctionArgumentsDataTypes;
    }

    public boolean isValidateFunctionArgumentsDataTypes() {
        return validateFunctionArgumentsDataTypes;
    }

    public Optional<PythonFunctionInvoker> getPythonFunctionInvoker() {
        // When supportedPython is true but create() has not built the invoker yet, Optional.of
        // throws NullPointerException on the null field.
        return supportedPython
                ? Optional.of(pythonFunctionInvoker)
                : Optional.empty();
    }

    public void addExternalDataSources(Map<String, DataSource> dataSourceMap) {
        // Each entry goes through addExternalDataSource; setExternalDataSources below does the
        // same.
        for (Map.Entry<String, DataSource> e : dataSourceMap.entrySet()) {
            addExternalDataSource(e.getKey(), e.getValue());
        }
    }

    public void addExternalDataSource(String code, DataSource dataSource) {
        // Requires a data source first, because externalDataSourceProvider is created in
        // setDataSource.
        externalDataSourceProvider.withExternalDataSource(code, dataSource);
    }

    public void setExternalDataSources(Map<String, DataSource> map) {
        for (Map.Entry<String, DataSource> e : map.entrySet()) {
            addExternalDataSource(e.getKey(), e.getValue());
        }
    }

    public void redefineDomainCache(DomainCache newMpDomainCache, MpDomainCacheProvider newDomainCacheProvider, DomainCacheManager newDomainCacheManager) {
        // Must be called before create(): createDomainCache and setupDomainCacheComponent keep
        // these objects when they are non-null, and a non-null manager needs a non-null provider,
        // whose attribute value provider gets replaced.
        domainCache = newMpDomainCache;
        domainCacheProvider = newDomainCacheProvider;
        domainCacheManager = newDomainCacheManager;
    }

    public void setExternalModulesForPython(List<String> modules) {
        sharedModules = modules;
    }

    public void setPythonInterpreterType(PythonInterpreterType pythonInterpreterType) {
        this.pythonInterpreterType = pythonInterpreterType;
    }

    public void setThrowOnNormalizeInputValueException(boolean throwOnNormalizeInputValueException) {
        // Writes straight into the shared properties object that is passed to the engine
        // configuration.
        properties.setThrowOnNormalizeInputValueException(throwOnNormalizeInputValueException);
    }

    public void addFunctionInvocationInterceptor(FunctionInvocationInterceptor functionInvocationInterceptor) {
        // The list is passed to the engine configuration in create().
        this.functionInvocationInterceptors.add(functionInvocationInterceptor);
    }

    /**
     * Function log level cache ttl
     * <p>
     * If function logs aren't supposed to get changed in runtime then it may be increased
     */
    public void setFunctionLogLevelCacheTTL(Duration ttl) {
        // Read once in create(), where the function log-level cache is built with it.
        this.functionLogLevelCacheTTL = ttl;
    }

    public void attachLogListener(LogListener logListener) {
        logListeners.add(logListener);
    }

    public void setClock(Clock clock) {
        // Used in create() by the external SQL executor, the data source and the default idle
        // checker, and later by the refresh watcher.
        this.clock = clock;
    }

    /** Max time of not used prepared parameter (last access was before) */
    public void setMaxIdleTime(Duration maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
        this.idleChecker = null; //rebuild later
    }

    public void setReloadPolicy(ReloadPolicy reloadPolicy) {
        this.reloadPolicy = reloadPolicy;
    }

    @Deprecated(forRemoval = true)
    public int getWatcherStartDelaySeconds() {
        // Reports only the parameter watcher's delay, although the matching setter writes several
        // configs.
        return watchersConfig.getParamWatcherConfig().getStartDelaySeconds();
    }

    @Deprecated(forRemoval = true)
    public int getWatcherPauseSeconds() {
        return watchersConfig.getParamWatcherConfig().getWatcherPauseSeconds();
    }

    @Deprecated(forRemoval = true)
    public int getWatcherErrorPauseSeconds() {
        return watchersConfig.getParamWatcherConfig().getErrorPauseSeconds();
    }

    @Deprecated(forRemoval = true)
    public int getScheduleWatcherPauseSeconds() {
        return watchersConfig.getScheduleRuntimeWatcherConfig().getWatcherPauseSeconds();
    }

    @Deprecated(forRemoval = true)
    public WatcherConfig getRefreshWatcherConfig() {
        return watchersConfig.getRefreshWatcherConfig();
    }

    @Deprecated(forRemoval = true)
    public WatcherConfig getParamWatcherConfig() {
        return watchersConfig.getParamWatcherConfig();
    }

    @Deprecated(forRemoval = true)
    public WatcherConfig getFunctionWatcherConfig() {
        return watchersConfig.getFunctionWatcherConfig();
    }

    @Deprecated(forRemoval = true)
    public void setWatcherStartDelaySeconds(int watcherStartDelaySeconds) {
        // Applies the delay to seven configs: param, function, domain, dev-mode, version, profile
        // and user-region version; the schedule and refresh configs are unchanged.
        watchersConfig.getParamWatcherConfig().delay(watcherStartDelaySeconds);
        watchersConfig.getFunctionWatcherConfig().delay(watcherStartDelaySeconds);
        watchersConfig.getDomainWatcherConfig().delay(watcherStartDelaySeconds);
        watchersConfig.getDevModeWatcherConfig().delay(watcherStartDelaySeconds);
        watchersConfig.getVersionWatcherConfig().delay(watcherStartDelaySeconds);
        watchersConfig.getProfileWatcherConfig().delay(watcherStartDelaySeconds);
        watchersConfig.getUserRegionVersionWatcherConfig().delay(watcherStartDelaySeconds);
    }

    @Deprecated(forRemoval = true)
    public void setWatcherPauseSeconds(int watcherPauseSeconds) {
        // Applies to six configs: unlike the delay and error setters it leaves the dev-mode config
        // unchanged, and the schedule and refresh configs too.
        watchersConfig.getParamWatcherConfig().pause(watcherPauseSeconds);
        watchersConfig.getFunctionWatcherConfig().pause(watcherPauseSeconds);
        watchersConfig.getDomainWatcherConfig().pause(watcherPauseSeconds);
        watchersConfig.getVersionWatcherConfig().pause(watcherPauseSeconds);
        watchersConfig.getProfileWatcherConfig().pause(watcherPauseSeconds);
        watchersConfig.getUserRegionVersionWatcherConfig().pause(watcherPauseSeconds);
    }

    @Deprecated(forRemoval = true)
    public void setWatcherErrorPauseSeconds(int watcherErrorPauseSeconds) {
        // Covers the same seven configs as setWatcherStartDelaySeconds.
        watchersConfig.getParamWatcherConfig().error(watcherErrorPauseSeconds);
        watchersConfig.getFunctionWatcherConfig().error(watcherErrorPauseSeconds);
        watchersConfig.getDomainWatcherConfig().error(watcherErrorPauseSeconds);
        watchersConfig.getDevModeWatcherConfig().error(watcherErrorPauseSeconds);
        watchersConfig.getVersionWatcherConfig().error(watcherErrorPauseSeconds);
        watchersConfig.getProfileWatcherConfig().error(watcherErrorPauseSeconds);
        watchersConfig.getUserRegionVersionWatcherConfig().error(watcherErrorPauseSeconds);
    }

    @Deprecated(forRemoval = true)
    public void setWatcherForceSyncSeconds(int seconds) {
        // Only the parameter watcher config receives the force interval.
        watchersConfig.getParamWatcherConfig().force(seconds);
    }

    @Deprecated(forRemoval = true)
    public void setRefreshWatcherConfig(WatcherConfig conf) {
        watchersConfig.setRefreshWatcherConfig(conf);
    }

    @Deprecated(forRemoval = true)
    public void setDomainWatcherInvalidateCacheTime(int domainWatcherInvalidateCacheTime, TemporalUnit unit) {
        // Affects only the domain watcher config; the amount is taken in the given unit.
        watchersConfig.getDomainWatcherConfig().invalidate(domainWatcherInvalidateCacheTime, unit);
    }

    @Deprecated(forRemoval = true)
    public void setScheduleWatcherPauseSeconds(int scheduleWatcherPauseSeconds) {
        // Writes the schedule config that startScheduleWatcher reads.
        watchersConfig.getScheduleRuntimeWatcherConfig().pause(scheduleWatcherPauseSeconds);
    }
}
