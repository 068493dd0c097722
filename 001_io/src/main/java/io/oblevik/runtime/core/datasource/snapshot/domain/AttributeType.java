/*
 * Immutable description of one attribute, built through the Lombok builder and visible only inside
 * the package.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Builder;

@Builder
record AttributeType(
        String attrType,
        String code,
        String name,
        String description,
        String groupName
        ) {
}
