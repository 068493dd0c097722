/*
 * Attribute row for an element: an id, an attribute code and reference type and name.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Builder;

@Builder
record ElementAttribute(
        int id,
        String attrCode,
        String refType,
        String refName
) {
}
