/*
 * Reads an info file into a DomainElementWrapper and copies its name, tags and description onto
 * the wrapped domain element. A file the converter rejects with IllegalStateException is logged
 * and skipped, leaving the element as it was. Other IOExceptions reach the caller.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.Tags;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Slf4j
public class InfoProcessor {

    private SnapshotModelConverter<DomainElementWrapper> converter;

    public void process(DomainWrapper domainWrapper, Path file) throws IOException {
        DomainElementWrapper model;
        try {
            model = converter.createModel(file);
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
            return;
        }
        var domainElement = domainWrapper.getDomainElement();
        setName(model, domainElement);
        setTags(model, domainElement);
        setDescription(model, domainElement);
    }

    private void setName(DomainElementWrapper model, DomainElement domainElement) {
        var nameFromFile = model.getName();
        // A blank value, whether null, empty or whitespace only, keeps the element's existing name
        // rather than clearing it.
        if (StringUtils.isNotBlank(nameFromFile)) {
            domainElement.setName(nameFromFile);
        }
    }

    private void setDescription(DomainElementWrapper model, DomainElement domainElement) {
        var descriptionFromFile = model.getDescription();
        if (StringUtils.isNotBlank(descriptionFromFile)) {
            domainElement.setDescription(descriptionFromFile);
        }
    }

    private void setTags(DomainElementWrapper model, DomainElement domainElement) {
        // A missing tag list in the file counts as empty. A Tags container is still created on the
        // element.
        var tagsNameFromFile = model.getTags() == null ? Collections.<String>emptyList() : model.getTags();
        if (domainElement.getTags() == null) {
            domainElement.setTags(new Tags());
        }
        // Tags are appended, not replaced, so tags already on the element are kept and a repeated
        // tag is added again.
        domainElement.getTags().getTagName().addAll(tagsNameFromFile);
    }
}
