/*
 * Read-only iterable view over a CollectionProperty that wraps each element on demand through
 * AppCtx.of. The owning context is passed as parent, so elements can come back as registered
 * adapters; size() delegates to the collection.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.model.value.CollectionProperty;
import io.oblevik.runtime.model.value.Property;

import java.util.Iterator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AppCtxCollection implements Iterable<AppCtx> {

        private final CollectionProperty collection;

	private final AppCtx parent;

	@Override
	public Iterator<AppCtx> iterator() {
		return new Iterator<AppCtx>() {

			private final Iterator<Property> it = collection.iterator();

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public AppCtx next() {
				return AppCtx.of(it.next(), parent);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Illegal operation");
			}
		};
	}

	public int size() {
		return collection.size();
	}
}
