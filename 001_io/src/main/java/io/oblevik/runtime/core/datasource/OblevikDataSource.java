/*
 * Bundles the DAOs one backing store offers: session, function, parameter, version and domain
 * cache reads plus four diagnostic DAOs. setDataSource hands over the decoding strategy and
 * external SQL executor. setParamInterceptor and setClock pass on a version interceptor and a
 * clock. datasourceInfo returns a text describing the store.
 */
package io.oblevik.runtime.core.datasource;

import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.decoder.MpDecodingStrategy;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoDao;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricDao;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshotDao;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.utils.Clock;

public interface OblevikDataSource {

    SessionDao getSessionDao();

    FunctionDao getFunctionDao();

    ParameterDao getParamDao();

    VersionDao getVersionDao();

    DomainCacheDao getDomainCacheJdbcDao();

    void setDataSource(MpDecodingStrategy decodingStrategy, ExtSqlExecutor extSqlExecutor);

    void setParamInterceptor(VersionInterceptor versionInterceptor);

    void setClock(Clock clock);

    DiagnosticRuntimeInfoDao getDiagnosticRuntimeInfoDao();

    DiagnosticRuntimeMetricDao getDiagnosticRuntimeMetricDao();

    DiagnosticCallStackReportDao getDiagnosticCallStackReportDao();

    DiagnosticThreadStateSnapshotDao getDiagnosticThreadStateSnapshotDao();

    String datasourceInfo();

}
