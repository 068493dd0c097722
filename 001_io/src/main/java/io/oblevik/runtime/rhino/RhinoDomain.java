/*
 * Exposes the engine's domain-object lookup by profile with an optional path and context. The
 * shorter overloads pass null for the missing path or context into the full form, which wraps the
 * found object in a RhinoDomainElement together with the context. An unknown profile or path
 * raises an error instead of returning null.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.rhino.domain.RhinoDomainElement;

import java.util.List;

public class RhinoDomain {
    private final OblevikEngine engine;

    public RhinoDomain(OblevikEngine engine) {
        this.engine = engine;
    }

    @FetchSuggestion("suggester.domain.get_profile_path_ctx")
    public RhinoDomainElement get(String profile, String path, OblevikContext context) {
        DomainObject obj = engine.getDomain(profile, path);
        if (obj == null) {
            // Fails fast with the profile and path in the message, for example "Unknown path or
            // profile: profile=[p] path=[null]" when called without a path.
            throw new OblevikRuntimeException(String.format("Unknown path or profile: profile=[%s] path=[%s]", profile, path));
        }
        return new RhinoDomainElement(obj, context);
    }

    @FetchSuggestion("suggester.domain.get_profile_path")
    public RhinoDomainElement get(String profile, String path) {
        return get(profile, path, null);
    }

    @FetchSuggestion("suggester.domain.get_profile_ctx")
    public RhinoDomainElement get(String profile, OblevikContext context) {
        return get(profile, null, context);
    }

    @FetchSuggestion("suggester.domain.get_profile")
    public RhinoDomainElement get(String profile) {
        return get(profile, null, null);
    }

    @FetchSuggestion("suggester.domain.getProfiles")
    public List<String> getProfiles() {
        return engine.getProfiles();
    }
}
