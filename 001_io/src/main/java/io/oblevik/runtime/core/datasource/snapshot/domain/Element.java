/*
 * Flat element row data. id is a primitive, while parentId is boxed and so may be null.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.List;

import lombok.Builder;

@Builder
public record Element(
        int id,
        Integer parentId,
        String path,
        String code,
        String name,
        String description,
        CollectionElement type,
        String regionCode,
        String versionNumber,
        List<ElementAttribute> attributes,
        List<ElementAttributeExtra> extraAttributes
) {
}
