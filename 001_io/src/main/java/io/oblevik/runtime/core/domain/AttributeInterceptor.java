/*
 * Hook that can replace or wrap attribute resolution; it receives the default resolver so it can
 * delegate to it.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.DomainAttribute;

@FunctionalInterface
public interface AttributeInterceptor {
    ParamValue getValue(AttributeValueResolver resolver, DomainAttribute attr, ParamContext ctx, Object... args);
}
