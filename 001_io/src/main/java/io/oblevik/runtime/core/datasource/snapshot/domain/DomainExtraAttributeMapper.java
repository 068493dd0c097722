/*
 * Converts attribute models into XML DomainExtraAttribute objects, one per model, keeping the
 * input order.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;

import java.util.List;
import java.util.stream.Collectors;

public class DomainExtraAttributeMapper {

    private DomainExtraAttributeMapper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies code, name, description and refType, and stores the model's refName as the attribute
     * value, while attributeType is not carried over. Unlike the plain attribute mapper, the
     * result comes from Collectors.toList. The input list must not be null.
     */
    public static List<DomainExtraAttribute> transformFrom(List<DomainAttributeModel> model) {
        return model.stream()
                .map(attr -> {
                    DomainExtraAttribute attrXml = new DomainExtraAttribute();
                    attrXml.setCode(attr.getAttributeCode());
                    attrXml.setName(attr.getAttributeName());
                    attrXml.setDescription(attr.getAttributeDescription());
                    attrXml.setAttrValue(attr.getRefName());
                    attrXml.setRefType(AttributeValueType.fromValue(attr.getRefType()));
                    return attrXml;
                })
                .collect(Collectors.toList());
    }
}
