/*
 * Read-only iterable over a CollectionProperty that wraps every element in a fresh BundleContext.
 * Collection items are exposed as OblevikContext with no parent context and no adapter lookup.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.value.CollectionProperty;
import io.oblevik.runtime.model.value.Property;

import java.util.Iterator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BundleCollectionAdapter implements Iterable<OblevikContext> {

    private final CollectionProperty collection;

    @Override
    public Iterator<OblevikContext> iterator() {
        return new Iterator<>() {
            private final Iterator<Property> it = collection.iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public OblevikContext next() {
                Property e = it.next();
                return new BundleContext(e);
            }

            @Override
            public void remove() {
                // Unlike AppCtxCollection, removal is refused with a OblevikRuntimeException.
                throw new OblevikRuntimeException("Illegal operation");
            }
        };
    }
}
