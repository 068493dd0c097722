/*
 * Loads parameter definitions by uid and answers entry lookups for the engine. A load parses the
 * uid and reads the parameter from the ParameterDao. Where the parameter asks for it, the load
 * resolves externally stored values, removes duplicates and loads an AI model, then caches a copy
 * of the definition by id in pidCache. findEntries relies on that cache, so a parameter must be
 * loaded before its entries are looked up. Loads are throttled by a fair semaphore and counted
 * while they hold a permit.
 */
package io.oblevik.runtime.provider;

import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.distinct.DistinctFilter;
import io.oblevik.runtime.engine.core.context.LevelValuesFlattener;
import io.oblevik.runtime.engine.core.parameter.ParamRepository;
import io.oblevik.runtime.engine.core.parameter.Parameter;
import io.oblevik.runtime.engine.core.parameter.ParameterBatchLoader;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.helper.uid.Uid;
import io.oblevik.runtime.helper.uid.UidParser;
import io.oblevik.runtime.profiler.engine.EngineProfiler;
import io.oblevik.runtime.provider.ai.ParameterAiModelService;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.sync.PidCache;
import io.oblevik.runtime.sync.Trackable;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MpParameterProvider implements ParamRepository {

  private static final EngineProfiler profiler = EngineProfiler.PARAMETER;
  private final ParameterDao dao;
  private final ExternalStorageDao externalDao;
  /**
   * Filled only by _load, and read by pid in findEntries.
   */
  @Getter private final PidCache pidCache = new PidCache();
  private final MpHelper helper = new MpHelper();
  private final DistinctFilter distinct = new DistinctFilter();
  private final @Getter int maxConcurrentLoads;
  /**
   * Counts the loads currently holding a permit, not those still waiting for one.
   */
  private final AtomicInteger concurrentLoadCounter = new AtomicInteger();
  private final Semaphore semaphore;
  private final ExtSqlExecutor extSqlExecutor;
  private final ParameterAiModelService parameterAiModelService;

  public MpParameterProvider(ParameterDao dao, ExternalStorageDao externalDao, int maxConcurrentLoads,
                             ParameterAiModelService parameterAiModelService, ExtSqlExecutor extSqlExecutor) {
    this.dao = dao;
    this.externalDao = externalDao;
    this.maxConcurrentLoads = maxConcurrentLoads;
    // The semaphore is fair, so waiting loads get permits in arrival order; with zero permits
    // every load would block indefinitely.
    this.semaphore = new Semaphore(this.maxConcurrentLoads, true);
    this.extSqlExecutor = extSqlExecutor;
    this.parameterAiModelService = parameterAiModelService;
  }

  public MpParameterProvider(ParameterDao dao, ExternalStorageDao externalDao, int maxConcurrentLoads) {
    // Without an AI model service or SQL executor, loading an AI-model parameter throws
    // NullPointerException, as does findEntries on an external-source or AI-model parameter.
    this(dao, externalDao, maxConcurrentLoads, null, null);
  }

  public MpParameterProvider(ParameterDao dao, ExternalStorageDao externalDao) {
    this(dao, externalDao, 3);
  }

  @Override
  public Parameter load(String uid) {
    long t = System.currentTimeMillis();
    try {
      return loadWithQueue(uid);
    } finally {
      profiler.addLoadMeasure(uid, t, System.currentTimeMillis());
    }
  }

  private Parameter _load(String uid) {
    log.debug("enter load, uid={}", uid);
    io.oblevik.runtime.model.Parameter p = doLoad(uid);
    // A missing parameter is returned as null and nothing is cached.
    if (p != null) {
      // if external storage, resolve any values now
      if (p.hasExternalStorage()) {
        externalDao.resolveExternalValues(p);
      }
      // if configured then filter out duplicates
      if (p.isDistinct()) {
        distinct.filter(p);
      }
      if (p.isAiModelSource()) {
        // The service's return value replaces p, so the metadata below is copied from the loaded
        // model's parameter.
        p = loadAiModel(p);
      }
      // save a copy of the metadata in the pid cache
      io.oblevik.runtime.model.Parameter metadata = helper.copyDefinition(p);
      // Taken after all the steps above, so the cached definition comes from the same final object
      // that is returned.
      pidCache.set(p.getId(), metadata);
      p.setMetadata(metadata);
    }
    return p;
  }

  private io.oblevik.runtime.model.Parameter loadAiModel(io.oblevik.runtime.model.Parameter parameter) {
    dao.fetchAiModel(parameter);
    return parameterAiModelService.loadAiModel(parameter);
  }

  private Parameter loadWithQueue(String uid) {
    try {
      // acquireUninterruptibly ignores thread interrupts while waiting, so a load cannot leave the
      // queue early.
      semaphore.acquireUninterruptibly();
      concurrentLoadCounter.incrementAndGet();
      return _load(uid);
    } finally {
      concurrentLoadCounter.decrementAndGet();
      semaphore.release();
    }
  }

  private io.oblevik.runtime.model.Parameter doLoad(String uid) {
    Uid spec = UidParser.parseUid(uid);
    return dao.getParameter(spec.getCode(), spec.getVersion(), spec.getSid(), spec.getMid());
  }

  public Date getLastUpdate() {
    return dao.getMaxLastUpdate();
  }

  public Date getLastUpdate(boolean developerMode) {
    return dao.getMaxLastUpdate(developerMode);
  }

  public List<Trackable> getAllLastUpdates(boolean developerMode) {
    return dao.getAllLastUpdates(developerMode);
  }

  @Override
  public Collection<ParameterEntry> findEntries(int pid, String[][] inputLevels) {
    io.oblevik.runtime.model.Parameter def = pidCache.get(pid);
    // Requires that an earlier load has cached this pid.
    if (def.isExternalSource()) {
      // External sources receive the level values flattened into one array.
      String[] flattenInput = LevelValuesFlattener.flatten(inputLevels);
      return extSqlExecutor.findEntries(def, flattenInput);
    }
    if (def.isAiModelSource()) {
      return parameterAiModelService.executeAiModel(def, inputLevels);
    }
    // Entries are read under the definition's matrix id, which is not necessarily pid.
    int matrixPid = def.getMatrixId();
    Collection<ParameterEntry> result = dao.findEntries(matrixPid, inputLevels);
    if (def.hasExternalStorage()) {
      // External values are resolved on each lookup as well as at load, because these entries come
      // fresh from the DAO.
      externalDao.resolveExternalValues(def, result);
    }
    return result;
  }

  @Override
  public ParameterBatchLoader batchLoad(String parameterName) {
    // This provider supports neither batch loading nor listing.
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> listParameters() {
    throw new UnsupportedOperationException();
  }

  public int getNumberOfLoadsInProgress() {
    return concurrentLoadCounter.get();
  }
}
