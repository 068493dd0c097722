/*
 * One reference record; the cache DAO groups these by parentId.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Builder;

@Builder
public record ReferenceElement(String path, int parentId, int collectionId, String parentCollectionCode) {
}
