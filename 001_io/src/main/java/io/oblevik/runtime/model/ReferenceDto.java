/*
 * Immutable holder for a resource path, a collection id and a parent collection code.
 */
package io.oblevik.runtime.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Reprezentuje referencję do zasobu.
 */
@AllArgsConstructor
@Getter
public class ReferenceDto {

    private final String path;

    private final int collectionId;

    private final String parentCollectionCode;
}
