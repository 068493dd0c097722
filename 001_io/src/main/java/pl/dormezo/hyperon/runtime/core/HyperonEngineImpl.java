/*
 * Serves parameter reads, function calls, digests and domain objects on top of a ParamEngine,
 * passing every name through a VersionInterceptor first so the effective versions and date set
 * here shape later lookups. A parameter read decorates the name, clears the context's level
 * values, asks the engine, then applies the distinct filter and the sort named in the parameter's
 * metadata, timing the whole read with the shared profiler. Function calls put the context in
 * front of the arguments and unwrap Rhino results. Domain lookups build a version configuration
 * from the interceptor's state and wrap each hit in a proxy bound back to this engine.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.tordetra.engine.core.ParamEngine;
import org.tordetra.engine.core.ParamEngineRuntimeConfig;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.core.domain.DomainCache;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.VersionInterceptor;
import pl.dormezo.hyperon.runtime.distinct.DistinctFilter;
import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.model.Type;
import pl.dormezo.hyperon.runtime.model.proxy.HyperonDomainObjectProxy;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.hyperon.runtime.profiler.engine.EngineProfiler;
import pl.dormezo.hyperon.runtime.rhino.value.RhinoParamValue;
import pl.dormezo.hyperon.runtime.sorter.ParamSorter;

public class HyperonEngineImpl implements HyperonEngine {

    /**
     * Shared result handed out for a missing parameter when valueNeverNull is set, so callers get
     * an empty value instead of null.
     */
    private static final ParamValue EMPTY_PARAM_VALUE = new EmptyParamValue();

    private static final EngineProfiler profiler = EngineProfiler.PARAMETER;

    private final ParamEngine engine;

    private final ParamSorter paramSorter = new ParamSorter();

    private final DistinctFilter distinct = new DistinctFilter();

    private final boolean valueNeverNull;

    private final VersionInterceptor versionInterceptor;

    private final DomainCache domainCache;

    /**
     * Built from the same interceptor, so element codes are preprocessed under the current version
     * setup.
     */
    private final DigestElementCodeProcessor digestElementCodeProcessor;

    public HyperonEngineImpl(ParamEngine engine, DomainCache domainCache, VersionInterceptor versionInterceptor, boolean valueNeverNull) {
        this.engine = engine;
        this.domainCache = domainCache;
        this.versionInterceptor = versionInterceptor;
        this.valueNeverNull = valueNeverNull;
        this.digestElementCodeProcessor = new DigestElementCodeProcessor(versionInterceptor);
    }

    @Override
    public ParamValue get(String parameterName, ParamContext ctx) {
        // The start time is taken before decoration, so the measure covers the interceptor and the
        // whole get0 path.
        long t = System.currentTimeMillis();

        String uid = versionInterceptor.decorateParameterUid(parameterName);
        try {

            return get0(uid, ctx);

        } finally {
            // Runs in finally, so a measure is recorded even when get0 throws; it is keyed by the
            // decorated uid, not the plain name.
            profiler.addGetMeasure(uid, t, System.currentTimeMillis());
        }
    }

    @Deprecated
    public ParamValue get0(final String uid, final ParamContext ctx) {

        // Clears level values left on the context by an earlier lookup so they cannot leak into
        // this one.
        reset(ctx);

        ParamValue value = engine.get(uid, ctx);
        if (value == null) {
            return getNull();
        }

        // A value without its Parameter definition is treated as a broken cache state and fails at
        // once.
        Parameter def = (Parameter) value.getMetadata();
        if (def == null) {
            throw new HyperonIllegalStateException("Parameter metadata not found in cache: " + uid);
        }

        // Deduplication runs before sorting, so the sorter only sees distinct rows.
        if (def.isDistinct()) {
            value = distinct.filter(value);
        }

        if (def.getSort() != null) {
            value = paramSorter.sort(value, def.getSort());
        }

        return value;
    }

    @Override
    public Object call(final String functionName, final ParamContext ctx, final Object... args) {

        reset(ctx);

        String uid = versionInterceptor.decorateFunctionUid(functionName);
        // The context becomes the first argument: args (a, b) reach the engine as (ctx, a, b).
        Object result = engine.callFunction(uid, merge(ctx, args));

        if (result instanceof RhinoParamValue) {
            result = ((RhinoParamValue) result).unwrap();
        }
        return result;
    }

    @Override
    public ParamEngineRuntimeConfig runtimeConfiguration() {
        return engine.runtimeConfiguration();
    }

    @Override
    public void setEffectiveVersion(String region, String version) {
        versionInterceptor.setEffectiveVersion(region, version);
    }

    @Override
    public void setEffectiveVersion(String profileCode, String regionCode, String version) {
        versionInterceptor.setEffectiveVersion(profileCode, regionCode, version);
    }

    @Override
    public void setEffectiveDate(Date date) {
        versionInterceptor.setEffectiveDate(date);
    }

    @Override
    public void clearEffectiveVersion(String region) {
        versionInterceptor.clearEffectiveVersion(region);
    }

    @Override
    public void clearEffectiveVersion(String profileCode, String regionCode) {
        versionInterceptor.clearEffectiveVersion(profileCode, regionCode);
    }

    @Override
    public void clearEffectiveVersions() {
        versionInterceptor.clearEffectiveVersions();
    }

    @Override
    public void clearEffectiveDate() {
        versionInterceptor.clearEffectiveDate();
    }

    @Override
    public void clearEffectiveSetup() {
        versionInterceptor.clearEffectiveSetup();
    }

    @Override
    public List<String> getProfiles() {
        // Copies the profiles into a new list, while getExistingProfiles returns the cache's set
        // itself.
        return new ArrayList<>(domainCache.getProfiles());
    }

    @Override
    public Set<String> getExistingProfiles() {
        return domainCache.getProfiles();
    }

    @Override
    public HyperonDomainObject getDomain(String profile, String objectPath) {
        HyperonDomainObject obj = getDomainObject(profile, objectPath);
        return obj != null
                ? new HyperonDomainObjectProxy(obj, this, profile, objectPath)
                : null;
    }

    @Override
    public String getDigest(Type type, String elementCode) {
        String preprocessedCode = digestElementCodeProcessor.preprocess(type, elementCode);
        return engine.getDigest(type, preprocessedCode);
    }

    private HyperonDomainObject getDomainObject(String profile, String objectPath) {

        // An empty Optional means no version or date override is active, so the plain cache lookup
        // is used.
        Optional<EffectiveVersionConfiguration> effectiveVersionConfiguration = createEffectiveVersionConfiguration(profile);

        if (effectiveVersionConfiguration.isPresent()) {
            return domainCache.getDomain(profile, objectPath, effectiveVersionConfiguration.get());
        }
        return domainCache.getDomain(profile, objectPath);
    }

    /**
     * With an effective date, the configuration carries the date plus whatever region versions are
     * set, even none; without a date, no versions gives an empty Optional and some give a
     * versions-only configuration.
     */
    private Optional<EffectiveVersionConfiguration> createEffectiveVersionConfiguration(String profile) {
        Set<RegionVersionIdentifier> effectiveVersions = versionInterceptor.getEffectiveVersions(profile);
        Date effectiveDate = versionInterceptor.getEffectiveDate().orElse(null);
        if (Objects.nonNull(effectiveDate)) {
            return Optional.of(EffectiveVersionConfiguration.withEffectiveVersionsAndDate(effectiveVersions, effectiveDate));
        } else if (effectiveVersions.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(EffectiveVersionConfiguration.withEffectiveVersions(effectiveVersions));
    }

    private ParamValue getNull() {
        return valueNeverNull ? EMPTY_PARAM_VALUE : null;
    }

    private void reset(final ParamContext ctx) {
        // The cast passes null as the whole varargs array, not as one null element.
        ctx.setLevelValues((Object[]) null);
    }

    /**
     * Null or empty args give a one-element array holding ctx; three args give a length-4 array
     * with args[0] at index 1.
     */
    Object[] merge(final ParamContext ctx, final Object... args) {
        if (args == null || args.length == 0) {
            return new Object[]{ctx};
        }

        final Object[] result = new Object[args.length + 1];
        result[0] = ctx;
        System.arraycopy(args, 0, result, 1, args.length);

        return result;
    }


    @Deprecated
    public boolean isValueNeverNull() {
        return valueNeverNull;
    }

    @Deprecated
    public DomainCache getDomainCache() {
        return domainCache;
    }
}
