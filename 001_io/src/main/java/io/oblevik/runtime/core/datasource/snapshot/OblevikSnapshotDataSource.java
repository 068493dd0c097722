/*
 * Serves runtime data read from a snapshot that is either a zip file or a directory tree. The
 * constructor picks one reader by file extension and hands it, with the snapshot path, to four
 * typed readers. The version DAO is built first and passed to the function, parameter and
 * domain-cache DAOs. Session data is fixed, and each diagnostic getter returns a new DAO that only
 * logs. Of the setters, only setDataSource has an effect: it hands the decoding strategy to the
 * parameter DAO.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.FunctionDao;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.core.datasource.SessionDao;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotDomainCacheDao;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotDomainDirReader;
import io.oblevik.runtime.core.datasource.snapshot.function.SnapshotFunctionDao;
import io.oblevik.runtime.core.datasource.snapshot.function.SnapshotFunctionReader;
import io.oblevik.runtime.core.datasource.snapshot.parameter.SnapshotParameterDao;
import io.oblevik.runtime.core.datasource.snapshot.parameter.SnapshotParameterReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotDirReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotZipReader;
import io.oblevik.runtime.core.datasource.snapshot.version.SnapshotVersionDao;
import io.oblevik.runtime.core.datasource.snapshot.version.SnapshotVersionsReader;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.decoder.MpDecodingStrategy;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoDao;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricDao;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshotDao;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.utils.Clock;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class OblevikSnapshotDataSource implements OblevikDataSource {
    private static final String ZIP_EXTENSION = "zip";
    /**
     * Holds no data and is shared by every getSessionDao call.
     */
    private final SessionDao snapshotSessionDao = new SnapshotSessionDao();
    private final VersionDao versionDao;
    private final FunctionDao functionDao;
    /**
     * Kept as the concrete snapshot type so setDataSource can call setDecodingStrategy, which the
     * ParameterDao return type is not relied on for.
     */
    private final SnapshotParameterDao parameterDao;
    private final DomainCacheDao domainCacheDao;
    private final String datasourceInfo;

    public OblevikSnapshotDataSource(File snapshotDir) {
        // One reader is shared by all four typed readers, so they all read from the same zip or
        // directory.
        var reader = getSnapshotReader(snapshotDir);
        // Built before the others because each of the following DAOs takes it as a constructor
        // argument.
        versionDao = new SnapshotVersionDao(new SnapshotVersionsReader(snapshotDir, reader));
        functionDao = new SnapshotFunctionDao(new SnapshotFunctionReader(snapshotDir, reader), versionDao);
        parameterDao = new SnapshotParameterDao(new SnapshotParameterReader(snapshotDir, reader), versionDao);
        domainCacheDao = new SnapshotDomainCacheDao( new SnapshotDomainDirReader(snapshotDir, reader),versionDao);
        // The snapshot path as given, returned unchanged by datasourceInfo.
        datasourceInfo = snapshotDir.toString();
    }

    @Override
    public void setDataSource(MpDecodingStrategy decodingStrategy, ExtSqlExecutor extSqlExecutor) {
        // Only the decoding strategy is kept; the SQL executor argument is ignored.
        parameterDao.setDecodingStrategy(decodingStrategy);
    }

    @Override
    public SessionDao getSessionDao() {
        return snapshotSessionDao;
    }

    @Override
    public FunctionDao getFunctionDao() {
        return functionDao;
    }

    @Override
    public ParameterDao getParamDao() {
        return parameterDao;
    }

    @Override
    public VersionDao getVersionDao() {
        return versionDao;
    }

    @Override
    public DomainCacheDao getDomainCacheJdbcDao() {
        return domainCacheDao;
    }

    @Override
    public DiagnosticRuntimeInfoDao getDiagnosticRuntimeInfoDao() {
        // Each call builds a fresh logging DAO; callers get a different instance every time.
        return new SnapshotDiagnosticRuntimeInfoDao();
    }

    @Override
    public DiagnosticRuntimeMetricDao getDiagnosticRuntimeMetricDao() {
        return new SnapshotDiagnosticRuntimeMetricDao();
    }

    @Override
    public DiagnosticCallStackReportDao getDiagnosticCallStackReportDao() {
        return new SnapshotDiagnosticCallStackReportDao();
    }

    @Override
    public DiagnosticThreadStateSnapshotDao getDiagnosticThreadStateSnapshotDao() {
        return new SnapshotDiagnosticThreadStateSnapshotDao();
    }

    @Override
    public void setParamInterceptor(VersionInterceptor versionInterceptor) {

    }

    @Override
    public void setClock(Clock clock) {

    }

    @Override
    public String datasourceInfo() {
        return datasourceInfo;
    }

    private static SnapshotReader getSnapshotReader(File snapshotDir) {
        // The extension check is exact and case-sensitive: "data.zip" gets a zip reader over that
        // path, while "data.ZIP" or a plain directory "snap" gets the directory reader. The
        // directory reader takes no path here; the typed readers receive snapshotDir themselves.
        return ZIP_EXTENSION.equals(FilenameUtils.getExtension(snapshotDir.getName()))
                ? new SnapshotZipReader(snapshotDir.toPath()) : new SnapshotDirReader();
    }


}
