/*
 * Fills a domain element's attribute lists from one snapshot file. The converter parses the file
 * into two lists of attribute models. The mappers turn each list into XML attribute objects, which
 * are then attached to the element held by the wrapper. Lists already present on the element are
 * kept unchanged.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainAttributes;
import io.oblevik.core.imports.xml.domain.DomainExtraAttributes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

@Slf4j
@RequiredArgsConstructor
public class AttributeProcessor {
    private final SnapshotModelConverter<DomainElementAttributesWrapper> converter;

    public void process(DomainWrapper domainWrapper, Path file) throws IOException {
        DomainElementAttributesWrapper model;
        try {
            model = converter.createModel(file);
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
            return;
        }
        final var domainElement = domainWrapper.getDomainElement();
        // Only an absent list is filled, and only when the file has at least one entry, so a null
        // or empty model list leaves the element's value null.
        if (Objects.isNull(domainElement.getDomainAttributes()) && isNotEmpty(model.getAttr())) {
            DomainAttributes domainAttributes = new DomainAttributes();
            domainAttributes.getDomainAttribute().addAll(DomainAttributeMapper.transformFrom(model.getAttr()));
            domainElement.setDomainAttributes(domainAttributes);
        }
        if (Objects.isNull(domainElement.getDomainExtraAttrs()) && isNotEmpty(model.getLocalAttr())) {
            DomainExtraAttributes extraAttributes = new DomainExtraAttributes();
            extraAttributes.getDomainExtraAttr().addAll(DomainExtraAttributeMapper.transformFrom(model.getLocalAttr()));
            domainElement.setDomainExtraAttrs(extraAttributes);
        }
    }
}
