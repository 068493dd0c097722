/*
 * A file visitor that, once the walk ends, returns the domain elements it built from the visited
 * tree.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainElement;

import java.nio.file.SimpleFileVisitor;
import java.util.Collection;

public abstract class DomainReaderVisitor<T> extends SimpleFileVisitor<T> {
    public abstract Collection<DomainElement> getDomainElements();
}
