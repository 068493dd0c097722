/*
 * File names the domain import accepts; a path matches only when its last name element equals one
 * exactly.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Getter;

@Getter
public enum DomainSupportedFiles {
    REFERENCE("reference.txt"),
    ATTRIBUTES("attributes.txt"),
    INFO("info.txt");

    private final String fileName;

    DomainSupportedFiles(String fileName) {
        this.fileName = fileName;
    }
}
