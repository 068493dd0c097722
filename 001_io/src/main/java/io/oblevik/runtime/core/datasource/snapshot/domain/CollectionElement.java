/*
 * Immutable, builder-constructed view of one collection element with its type, parent, flags and
 * attribute types; order is an Integer, so unlike the int fields it may be null.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.List;

import lombok.Builder;

@Builder
public record CollectionElement(
        int id,
        String code,
        String name,
        int collectionTypeId,
        int parentId,
        String typeCode,
        int typeId,
        boolean root,
        String typeNature,
        Integer order,
        String parentTypeCode,
        boolean multiple,
        boolean visible,
        List<AttributeType> attrs,
        String parentType,
        String path
) {
}
