/*
 * Loads a function definition from the FunctionDao by parsing its uid into code, version and sid,
 * and records how long each load took in the function engine profiler. The last-update queries
 * pass straight to the DAO.
 */
package io.oblevik.runtime.provider;

import io.oblevik.runtime.core.datasource.FunctionDao;
import io.oblevik.runtime.engine.core.function.FunctionRepository;
import io.oblevik.runtime.helper.uid.Uid;
import io.oblevik.runtime.helper.uid.UidParser;
import io.oblevik.runtime.model.Function;
import io.oblevik.runtime.profiler.engine.EngineProfiler;
import io.oblevik.runtime.sync.Trackable;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MpFunctionProvider implements FunctionRepository {

  private final FunctionDao dao;

  private static final EngineProfiler profiler = EngineProfiler.FUNCTION;

  public MpFunctionProvider(FunctionDao dao) {
    this.dao = dao;
  }

  @Override
  public Function loadFunction(String uid) {
    long t = System.currentTimeMillis();
    try {
      return load(uid);
    } finally {
      // Recorded in finally, so a load that throws or finds nothing is still measured against its
      // uid.
      profiler.addLoadMeasure(uid, t, System.currentTimeMillis());
    }
  }

  private Function load(String uid) {
    log.debug("loading function, uid={}", uid);
    Uid spec = UidParser.parseUid(uid);
    return dao.getFunction(spec.getCode(), spec.getVersion(), spec.getSid());
  }

  public Date getLastUpdate() {
    // Returns the latest update time across functions, as the DAO reports it.
    return dao.getMaxLastUpdate();
  }

  public List<Trackable> getAllLastUpdates() {
    return dao.getAllLastUpdates();
  }
}
