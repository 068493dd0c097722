/*
 * Converts attribute models into XML DomainAttribute objects, one per model, keeping the input
 * order.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainAttribute;

import java.util.List;

public class DomainAttributeMapper {

    private DomainAttributeMapper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Only code, refName and refType are copied, while name, description and attributeType are
     * dropped. The input list must not be null, and the list returned by toList is unmodifiable.
     */
    public static List<DomainAttribute> transformFrom(List<DomainAttributeModel> model) {
        return model.stream()
                .map(attr -> {
                    DomainAttribute attrXml = new DomainAttribute();
                    attrXml.setAttributeCode(attr.getAttributeCode());
                    attrXml.setRefName(attr.getRefName());
                    attrXml.setRefType(AttributeValueType.fromValue(attr.getRefType()));
                    return attrXml;
                })
                .toList();
    }
}
