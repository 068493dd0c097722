package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.diagnostic.InternalEvent;
import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.parameter.ParamRepository;
import io.oblevik.runtime.engine.core.parameter.Parameter;
import io.oblevik.runtime.evict.IdleChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads parameters from the repositories (the first that knows the uid wins), prepares them and keeps them in the
 * prepared-parameter cache under the uid. Cacheable parameters get their matrix indexed in memory; an index is
 * shared with a cached parameter that has a compatible one.
 */
@Slf4j
public class BasicParamPreparer implements ParamPreparer {

    private final List<ParamRepository> repositories;
    private final PreparedParamCache cache;
    private final LevelPreparer levelPreparer;
    private final IdleChecker idleChecker;
    private final OblevikFlightRecorder flightRecorder;

    /**
     * The repository each parameter was loaded from, by parameter id.
     */
    private final Map<Integer, ParamRepository> sources = new ConcurrentHashMap<>();

    private final Map<String, Object> loadLocks = new ConcurrentHashMap<>();

    public BasicParamPreparer(List<ParamRepository> repositories, PreparedParamCache cache, LevelPreparer levelPreparer,
                              IdleChecker idleChecker, OblevikFlightRecorder flightRecorder) {
        this.repositories = List.copyOf(repositories);
        this.cache = cache;
        this.levelPreparer = levelPreparer;
        this.idleChecker = idleChecker;
        this.flightRecorder = flightRecorder;
    }

    /**
     * @throws UnknownParameterException when no repository knows the uid
     */
    @Override
    public PreparedParameter getPreparedParameter(String uid) {
        PreparedParameter pp = cache.get(uid);
        if (pp == null) {
            // one load per uid at a time: a second one would replace (and close) the first
            synchronized (loadLocks.computeIfAbsent(uid, k -> new Object())) {
                pp = cache.get(uid);
                if (pp == null) {
                    flightRecorder.addEvent(InternalEvent.PPCACHE_MISS, uid);
                    pp = prepare(uid, true);
                    cache.put(uid, pp);
                }
            }
        }
        return pp;
    }

    /**
     * Rows of a parameter whose matrix is not in memory, as its repository selects them for the input.
     */
    @Override
    public List<PreparedEntry> findEntries(int pid, String[][] path) {
        ParamRepository source = sources.get(pid);
        if (source == null) {
            throw new UnknownParameterException("parameter not loaded: " + pid);
        }
        List<PreparedEntry> entries = new ArrayList<>();
        source.findEntries(pid, path).forEach(e -> entries.add(new PreparedEntry(e)));
        return entries;
    }

    /**
     * Loads and prepares again every cached entry of the parameter and swaps it in, without reusing any index.
     */
    public void hotswap(int pid) {
        for (CacheEntry<PreparedParameter> entry : cache.list()) {
            PreparedParameter old = entry.getValue();
            if (old.getId() != pid) {
                continue;
            }
            old.setBeingReloaded(true);
            try {
                cache.put(entry.getKey(), prepare(entry.getKey(), false));
                flightRecorder.addEvent(InternalEvent.HOTSWAP, entry.getKey());
                log.info("hot-swapped parameter {} ({})", entry.getKey(), pid);
            } finally {
                old.setBeingReloaded(false);
            }
        }
    }

    private PreparedParameter prepare(String uid, boolean reuseIndex) {
        for (ParamRepository repository : repositories) {
            Parameter parameter = repository.load(uid);
            if (parameter != null) {
                sources.put(parameter.getId(), repository);
                return prepare(parameter, reuseIndex);
            }
        }
        throw new UnknownParameterException(uid);
    }

    private PreparedParameter prepare(Parameter parameter, boolean reuseIndex) {
        io.oblevik.runtime.model.Parameter metadata = metadata(parameter);
        PreparedLevel[] levels = parameter.getLevels().stream().map(levelPreparer::prepare).toArray(PreparedLevel[]::new);
        MatrixIndex index = null;
        if (parameter.isCacheable() && !parameter.isAiModelSource()) {
            PreparedParameter compatible = reuseIndex ? IndexCompatibilityChecker.findIndexCompatibleParameter(cache, metadata) : null;
            if (compatible != null && compatible.isInMemory()) {
                index = compatible.getIndex();
                flightRecorder.addEvent(InternalEvent.INDEX_REUSED, parameter.getName());
            } else {
                index = new MatrixIndex(parameter.getEntries(), levels, parameter.getInputLevels());
                flightRecorder.addEvent(InternalEvent.INDEX_CREATED, parameter.getName());
            }
        }
        log.debug("prepared parameter {}: {} levels, in memory: {}", parameter.getName(), levels.length, index != null);
        return new PreparedParameter(metadata, levels, index, idleChecker);
    }

    /**
     * The light copy of the definition the repository attached, or the parameter itself.
     */
    private static io.oblevik.runtime.model.Parameter metadata(Parameter parameter) {
        Parameter metadata = parameter.getMetadata() != null ? parameter.getMetadata() : parameter;
        return (io.oblevik.runtime.model.Parameter) metadata;
    }
}
