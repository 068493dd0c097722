/*
 * Extra attribute row, carrying an element id beside the attribute code, name, value and reference
 * type.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Builder;

@Builder
record ElementAttributeExtra(
        int id,
        int elementId,
        String attrCode,
        String attrName,
        String attrValue,
        String refType
) {
}
