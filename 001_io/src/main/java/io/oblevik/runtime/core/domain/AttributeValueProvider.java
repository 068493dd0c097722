/*
 * Entry point for attribute values. An installed interceptor decides the value and gets the
 * resolver to fall back on; otherwise the resolver is used directly. Digests always go straight to
 * the resolver, bypassing the interceptor.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AttributeValueProvider {

    private final AttributeValueResolver resolver;
    private final AttributeInterceptor interceptor;

    public ParamValue getValue(DomainAttribute attr, ParamContext ctx, Object... args) {
        if (interceptor != null) {
            return interceptor.getValue(resolver, attr, ctx, args);
        } else {
            return resolver.getValue(attr, ctx, args);
        }
    }

    public String getDigest(Type rawType, String rawValue) {
        return resolver.getDigest(rawType, rawValue);
    }
}
