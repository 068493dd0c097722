package io.oblevik.runtime.reload;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.dev.DevModeProvider;
import io.oblevik.runtime.dev.perspective.RuntimeSession;
import io.oblevik.runtime.engine.core.prepared.BasicParamPreparer;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;

import lombok.extern.slf4j.Slf4j;

/**
 * Hot-swaps prepared parameters, falling back to cache invalidation on failure.
 */
@Slf4j
public class HotSwapReloader {
    private final BasicParamPreparer paramPreparer;
    private final PreparedParamCache preparedParamCache;
    private final DevModeProvider devModeProvider;
    private final String devModeUser;

    public HotSwapReloader(OblevikEngine engine, DevModeProvider devModeProvider, String devModeUser) {
        this.paramPreparer = (BasicParamPreparer) engine.runtimeConfiguration().getParamPreparer();
        this.preparedParamCache = engine.runtimeConfiguration().getParamCache();
        this.devModeProvider = devModeProvider;
        this.devModeUser = devModeUser;
    }

    /**
     * A hotswap failure never reaches the caller. The prepared entry is invalidated instead, so it
     * gets rebuilt on next use.
     */
    void hotswap(int id) {
        log.info("enter hotswap, pid={}", id);

        try {
            doHotswap(id);
        } catch (RuntimeException e) {
            log.warn("hotswap failed, fallback to invalidation", e);

            preparedParamCache.invalidate(id);
        }
    }

    private void doHotswap(int id) {
        // find existing parameter
        // the parameter might be no longer in cache (evicted)
        String uid = preparedParamCache.findKey(id);

        // A session entry without an active dev-mode session is dropped from the cache rather than
        // kept. Hotswap still proceeds afterwards.
        if (uid != null && uid.contains(":")) { // just session params has prefix (session id + ':')
            RuntimeSession session = getActiveSession();
            // if there is an active session - it is fine
            if (session == null) {
                log.debug("hot-swapping session parameter, but there is no active session - invalidating: {}", uid);
                preparedParamCache.invalidate(uid);
            }
        }

        // hot-swapping the parameter
        paramPreparer.hotswap(id);
    }

    private RuntimeSession getActiveSession() {
        // Without a dev-mode provider there is never an active session, so session entries are
        // always invalidated.
        return devModeProvider != null ? devModeProvider.getSession(devModeUser) : null;
    }

}
