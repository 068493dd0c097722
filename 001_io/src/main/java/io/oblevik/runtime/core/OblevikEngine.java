/*
 * Declares the engine's entry points for evaluating a parameter, calling a function and running a
 * flow against a ParamContext. It also declares domain and digest lookups, and setters with
 * matching clear methods for the effective version and effective date. DiagnosticOblevikEngine
 * overrides get, call, flow and getDomain, which shows these calls can nest inside one another.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;

import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface OblevikEngine {

    ParamValue get(@NotNull String parameterName, @NotNull ParamContext ctx);

    Object call(@NotNull String functionName, @NotNull ParamContext ctx, Object ...args);

    FlowResult flow(@NotNull String flowName, @NotNull ParamContext ctx, Object ...args);

    ParamEngineRuntimeConfig runtimeConfiguration();

    void setEffectiveVersion(String regionCode, String version);

    void setEffectiveVersion(String profileCode, String regionCode, String version);

    void setEffectiveDate(Date date);

    void clearEffectiveVersion(String regionCode);

    void clearEffectiveVersion(String profileCode, String regionCode);

    void clearEffectiveVersions();

    void clearEffectiveDate();

    void clearEffectiveSetup();

    /**
     * Deprecated, and returns a List while getExistingProfiles returns a Set.
     */
    @Deprecated
    List<String> getProfiles();

    Set<String> getExistingProfiles();

    DomainObject getDomain(String profileCode, String domainPath);

    /**
     * DigestElementCodeProcessor shows the per-type normalization an element code can go through
     * before digesting.
     */
    String getDigest(Type type, String code);

    void cleanUpThreadResources();
}
