/*
 * Implements the data-source contract over one JDBC DataSource, building every DAO on it and on a
 * single ConnectionInterceptor. The constructor sets up the dialect registry first and then builds
 * the version, session, function and four diagnostic DAOs. The parameter DAO needs the decoding
 * strategy and SQL executor passed to setDataSource, and the domain cache DAO is built there too,
 * from the version DAO. Callers must run setDataSource before getParamDao, getDomainCacheJdbcDao,
 * setParamInterceptor or setClock.
 */
package io.oblevik.runtime.core.datasource.database;

import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.dao.DomainCacheJdbcDao;
import io.oblevik.runtime.dao.FunctionJdbcDao;
import io.oblevik.runtime.dao.SessionJdbcDao;
import io.oblevik.runtime.dao.VersionJdbcDao;
import io.oblevik.runtime.dao.parameter.ParameterJdbcDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;
import io.oblevik.runtime.decoder.MpDecodingStrategy;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoDao;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricDao;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshotDao;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.utils.Clock;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

public class OblevikDbDataSource implements OblevikDataSource {

    @Getter
    private final DataSource dataSource;
    @Getter
    private final ConnectionInterceptor connectionInterceptor;

    private final FunctionJdbcDao functionDao;
    private final VersionJdbcDao versionDao;
    private final SessionJdbcDao sessionDao;
    /**
     * Not final: null until setDataSource assigns it, and replaced by each later call.
     */
    private ParameterJdbcDao paramDao;

    private final DiagnosticRuntimeInfoDao diagnosticRuntimeInfoDao;
    private final DiagnosticRuntimeMetricDao diagnosticRuntimeMetricDao;
    private final DiagnosticCallStackReportDao diagnosticCallStackReportDao;
    private final DiagnosticThreadStateSnapshotDao diagnosticThreadStateSnapshotDao;

    /**
     * Built alongside paramDao in setDataSource and likewise null before that call.
     */
    private DomainCacheJdbcDao domainCacheJdbcDao;

    /**
     * Read only by setupDialectRegistry.
     */
    @Setter
    private String dialect;

    @Getter
    @Setter
    private String dbSchema;

    /**
     * OblevikDbDataSource constructor for standalone runtime. It will register {@link StdConnectionInterceptor}
     */
    public OblevikDbDataSource(DataSource dataSource) {
        this(dataSource, null);
    }

    public OblevikDbDataSource(DataSource dataSource,
                              ConnectionInterceptor connectionInterceptor) {
        this.dataSource = dataSource;

        // Runs before any DAO is built, so a dialect is registered before any DAO constructor
        // runs.
        setupDialectRegistry();

        // A null interceptor, including the one passed by the single-argument constructor, becomes
        // a new StdConnectionInterceptor, so the field is never null.
        if (connectionInterceptor == null) {
            connectionInterceptor = new StdConnectionInterceptor();
        }

        this.connectionInterceptor = connectionInterceptor;

        // All seven DAOs built here share this DataSource and interceptor; versionDao is also
        // reused by setDataSource for the domain cache DAO.
        versionDao = new VersionJdbcDao(dataSource, connectionInterceptor);
        sessionDao = new SessionJdbcDao(dataSource, connectionInterceptor);
        functionDao = new FunctionJdbcDao(dataSource, connectionInterceptor);

        diagnosticRuntimeInfoDao = new DiagnosticRuntimeInfoDao(dataSource, connectionInterceptor);
        diagnosticRuntimeMetricDao = new DiagnosticRuntimeMetricDao(dataSource, connectionInterceptor);
        diagnosticCallStackReportDao = new DiagnosticCallStackReportDao(dataSource, connectionInterceptor);
        diagnosticThreadStateSnapshotDao = new DiagnosticThreadStateSnapshotDao(dataSource, connectionInterceptor);
    }

    @Override
    public void setDataSource(MpDecodingStrategy decodingStrategy, ExtSqlExecutor extSqlExecutor) {
        this.paramDao = new ParameterJdbcDao(dataSource, connectionInterceptor, decodingStrategy, extSqlExecutor);
        this.domainCacheJdbcDao = new DomainCacheJdbcDao(dataSource, connectionInterceptor, versionDao);
    }

    /**
     * Registers a dialect only when DialectRegistry reports none, using dialect or DEFAULT_DIALECT
     * when dialect is null, so an already registered dialect is kept. The schema is pushed only
     * when dbSchema is neither null nor empty.
     */
    private void setupDialectRegistry() {
        if (DialectRegistry.getDialect() == null) {
            DialectRegistry.set(this.dialect != null ? this.dialect : DialectRegistry.DEFAULT_DIALECT);
        }

        if (StringUtils.isNotEmpty(dbSchema)) {
            DialectRegistry.setSchema(this.dbSchema);
        }
    }

    @Override
    public VersionJdbcDao getVersionDao() {
        return versionDao;
    }

    @Override
    public ParameterJdbcDao getParamDao() {
        return paramDao;
    }

    @Override
    public FunctionJdbcDao getFunctionDao() {
        return functionDao;
    }

    @Override
    public SessionJdbcDao getSessionDao() {
        return sessionDao;
    }

    @Override
    public DomainCacheJdbcDao getDomainCacheJdbcDao() {
        return domainCacheJdbcDao;
    }

    @Override
    public DiagnosticRuntimeInfoDao getDiagnosticRuntimeInfoDao() {
        return diagnosticRuntimeInfoDao;
    }

    @Override
    public DiagnosticRuntimeMetricDao getDiagnosticRuntimeMetricDao() {
        return diagnosticRuntimeMetricDao;
    }

    @Override
    public DiagnosticCallStackReportDao getDiagnosticCallStackReportDao() {
        return diagnosticCallStackReportDao;
    }

    @Override
    public DiagnosticThreadStateSnapshotDao getDiagnosticThreadStateSnapshotDao() {
        return diagnosticThreadStateSnapshotDao;
    }

    @Override
    public void setParamInterceptor(VersionInterceptor versionInterceptor) {
        paramDao.setInterceptor(versionInterceptor);
    }

    @Override
    public void setClock(Clock clock) {
        paramDao.setClock(clock);
    }

    @Override
    public String datasourceInfo() {
        return dataSource.toString();
    }
}
