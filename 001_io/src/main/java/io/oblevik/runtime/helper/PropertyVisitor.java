package io.oblevik.runtime.helper;

import io.oblevik.runtime.model.value.ElementType;
import io.oblevik.runtime.model.value.Property;

/**
 * Every visit does nothing by default, so implementations override only what they need.
 */
public interface PropertyVisitor
{
    default void visit(final Property p, final ElementType type)
    {
    }

}
