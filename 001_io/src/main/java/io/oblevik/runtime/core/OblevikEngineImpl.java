/*
 * Wraps a ParamEngine behind the OblevikEngine API and adds version-aware naming, result shaping
 * and domain lookups. Every parameter, function and flow name first goes through the
 * VersionInterceptor, so the engine sees a decorated uid. Each entry point also clears the
 * context's level values before calling the engine. Parameter results are made distinct and sorted
 * according to their Parameter metadata. Function results are unwrapped from Rhino values, and
 * flow results must be FlowResult. Domain objects come from the DomainCache, scoped by the
 * effective versions and date the interceptor currently holds, and are handed out in a proxy bound
 * back to this engine.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.core.domain.DomainCache;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.distinct.DistinctFilter;
import io.oblevik.runtime.engine.core.ParamEngine;
import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.Type;
import io.oblevik.runtime.model.proxy.DomainObjectProxy;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;
import io.oblevik.runtime.profiler.engine.EngineProfiler;
import io.oblevik.runtime.rhino.value.RhinoParamValue;
import io.oblevik.runtime.sorter.ParamSorter;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

public class OblevikEngineImpl implements OblevikEngine {

    /**
     * One shared instance for all engines, returned in place of null when valueNeverNull is set.
     */
    private static final ParamValue EMPTY_PARAM_VALUE = new EmptyParamValue();
    /**
     * Static, so timing measures from every engine instance go into the same PARAMETER profiler.
     */
    private static final EngineProfiler profiler = EngineProfiler.PARAMETER;

    private final ParamEngine engine;
    private final ParamSorter paramSorter = new ParamSorter();
    private final DistinctFilter distinct = new DistinctFilter();
    private final boolean valueNeverNull;
    private final VersionInterceptor versionInterceptor;
    private final DomainCache domainCache;
    private final DigestElementCodeProcessor digestElementCodeProcessor;

    /**
     * A fresh random UUID per engine, so two instances with the same instanceName can still be
     * told apart.
     */
    @Getter
    private final String instanceId = UUID.randomUUID().toString();

    @Getter
    private final String instanceName;

    public OblevikEngineImpl(ParamEngine engine,
                            DomainCache domainCache,
                            VersionInterceptor versionInterceptor,
                            boolean valueNeverNull,
                            String instanceName) {
        this.engine = engine;
        this.domainCache = domainCache;
        this.versionInterceptor = versionInterceptor;
        this.valueNeverNull = valueNeverNull;
        this.digestElementCodeProcessor = new DigestElementCodeProcessor(versionInterceptor);
        this.instanceName = instanceName;
    }

    @Override
    public ParamValue get(String parameterName, ParamContext ctx) {
        final long startTime = System.currentTimeMillis();
        // The decorated uid, not the raw name, is what both the engine and the profiler see.
        final String uid = versionInterceptor.decorateParameterUid(parameterName);
        try {
            return get0(uid, ctx);
        } finally {
            // Runs in finally, so a measure is recorded even when the lookup throws.
            profiler.addGetMeasure(uid, startTime, System.currentTimeMillis());
        }
    }

    private ParamValue get0(String uid, ParamContext ctx) {
        // Runs before every engine call, so each call starts with no level values, whatever an
        // earlier call left on a reused context.
        reset(ctx);

        ParamValue value = engine.get(uid, ctx);
        // A missing parameter yields EMPTY_PARAM_VALUE or null depending on valueNeverNull, and
        // the distinct and sort steps are skipped.
        if (value == null) {
            return getNull();
        }

        // The value's metadata must be its Parameter definition; a value without it fails here
        // instead of being returned unshaped.
        Parameter def = (Parameter) value.getMetadata();
        if (def == null) {
            throw new OblevikIllegalStateException("Parameter metadata not found in cache: " + uid);
        }

        // Distinct filtering runs before sorting, so the sorter only sees the deduplicated values.
        if (def.isDistinct()) {
            value = distinct.filter(value);
        }
        if (def.getSort() != null) {
            value = paramSorter.sort(value, def.getSort());
        }

        return value;
    }

    @Override
    public Object call(String functionName, ParamContext ctx, Object... args) {
        reset(ctx);

        // Functions use decorateFunctionUid, and the context travels as the first argument built
        // by merge.
        final String uid = versionInterceptor.decorateFunctionUid(functionName);
        Object result = engine.callFunction(uid, merge(ctx, args));
        // Results from the Rhino engine are unwrapped, so callers get the plain value rather than
        // the wrapper.
        if (result instanceof RhinoParamValue) {
            result = ((RhinoParamValue) result).unwrap();
        }
        return result;
    }

    @Override
    public FlowResult flow(String flowName, ParamContext ctx, Object... args) {
        reset(ctx);

        // A flow is called as a function under a flow-prefixed name, so it shares the function uid
        // decoration and the callFunction path.
        final String uid = versionInterceptor.decorateFunctionUid(FlowPrefix.withPrefix(flowName));
        final Object result = engine.callFunction(uid, merge(ctx, args));
        // A null flow result is returned as null even when valueNeverNull is set; only get applies
        // that flag.
        if (result == null) {
            return null;
        }
        if (result instanceof FlowResult) {
            return (FlowResult) result;
        }
        // Any non-null result that is not a FlowResult is rejected, with its class in the message.
        throw new OblevikIllegalStateException("Unknown flow result type " + result.getClass());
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
        // List.copyOf gives an unmodifiable snapshot, unlike getExistingProfiles, which returns
        // the cache's set directly.
        return List.copyOf(domainCache.getProfiles());
    }

    @Override
    public Set<String> getExistingProfiles() {
        return domainCache.getProfiles();
    }

    @Override
    public DomainObject getDomain(String profile, String objectPath) {
        DomainObject obj = getDomainObject(profile, objectPath);
        // Returns null when no object is found; otherwise the proxy carries this engine, the
        // profile and the path along with the object.
        return obj != null ? new DomainObjectProxy(obj, this, profile, objectPath) : null;
    }

    @Override
    public String getDigest(Type type, String elementCode) {
        // The element code is preprocessed with the current version interceptor before the engine
        // computes the digest.
        String preprocessedCode = digestElementCodeProcessor.preprocess(type, elementCode);
        return engine.getDigest(type, preprocessedCode);
    }

    // only the python invoker keeps per-thread resources to release
    @Override
    public void cleanUpThreadResources() {
        // Looks up the invoker registered under the key "python"; if none is present or it is
        // another type, nothing is done.
        FunctionInvoker invoker = runtimeConfiguration().getInvokers().get("python");
        if (invoker instanceof PythonFunctionInvoker) {
            ((PythonFunctionInvoker) invoker).clean();
        }
    }

    private DomainObject getDomainObject(String profile, String objectPath) {
        // With no effective setup, the plain two-argument cache lookup is used instead of a
        // versioned one.
        Optional<EffectiveVersionConfiguration> effectiveVersionConfiguration = createEffectiveVersionConfiguration(profile);
        if (effectiveVersionConfiguration.isPresent()) {
            return domainCache.getDomain(profile, objectPath, effectiveVersionConfiguration.get());
        }
        else {
            return domainCache.getDomain(profile, objectPath);
        }
    }

    private Optional<EffectiveVersionConfiguration> createEffectiveVersionConfiguration(String profile) {
        Set<RegionVersionIdentifier> effectiveVersions = versionInterceptor.getEffectiveVersions(profile);
        Optional<Date> effectiveDateOpt = versionInterceptor.getEffectiveDate();

        // A set effective date always produces a configuration, even with no effective versions
        // for the profile: date D and no versions gives withEffectiveVersionsAndDate(empty set,
        // D).
        if(effectiveDateOpt.isPresent()) {
            return Optional.of(EffectiveVersionConfiguration.withEffectiveVersionsAndDate(effectiveVersions, effectiveDateOpt.get()));
        }

        // Without a date, an empty version set leaves nothing to scope by, so the caller falls
        // back to the unversioned lookup.
        if (effectiveVersions.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(EffectiveVersionConfiguration.withEffectiveVersions(effectiveVersions));
    }

    private ParamValue getNull() {
        return valueNeverNull ? EMPTY_PARAM_VALUE : null;
    }

    private void reset(ParamContext ctx) {
        ctx.setLevelValues((Object[]) null);
    }

    Object[] merge(ParamContext ctx, Object... args) {
        // A null or empty args array still yields a one-element array holding just the context.
        if (args == null || args.length == 0) {
            return new Object[]{ctx};
        }
        // The context always sits at index 0 and args shift up by one: args ["a", 5] become [ctx,
        // "a", 5].
        Object[] result = new Object[args.length + 1];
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
        return this.domainCache;
    }
}
