/*
 * Routes one snapshot file to the attribute, reference or info processor, choosing by the file's
 * last name element. The three checks run in a fixed order, and only the first match is used.
 * isFileAcceptable lets a caller reject unknown files first. A name that matches none of the three
 * is ignored silently by process.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.file.Path;

public class DomainImportFilesProcessor {

    private final AttributeProcessor attributeProcessor;
    private final ReferenceProcessor referenceProcessor;
    private final InfoProcessor infoProcessor;

    public DomainImportFilesProcessor(AttributeProcessor attributeProcessor, ReferenceProcessor referenceProcessor, InfoProcessor infoProcessor) {
        this.attributeProcessor = attributeProcessor;
        this.referenceProcessor = referenceProcessor;
        this.infoProcessor = infoProcessor;
    }

    public void process(DomainWrapper domainWrapper, Path file) {
        try {
            tryProcess(domainWrapper, file);
        } catch (IOException ex) {
            // Rethrows IOException as the unchecked ImportSnapshotException, keeping the cause, so
            // callers such as file-visitor lambdas need not declare it.
            throw new ImportSnapshotException(ex.getMessage(), ex);
        }
    }

    /**
     * Path.endsWith matches whole name elements, so "x/attributes.txt" matches but
     * "myattributes.txt" does not.
     */
    private void tryProcess(DomainWrapper domainWrapper, Path file) throws IOException {
        if (isAttributeFile(file)) {
            attributeProcessor.process(domainWrapper, file);
        } else if (isReferenceFile(file)) {
            referenceProcessor.process(domainWrapper, file);
        } else if (isInfoFile(file)) {
            infoProcessor.process(domainWrapper, file);
        }
    }

    /**
     * The same three checks as tryProcess, so any file accepted here is always handled there.
     */
    public boolean isFileAcceptable(Path file) {
        return isAttributeFile(file) ||
                isInfoFile(file) ||
                isReferenceFile(file);
    }

    private boolean isInfoFile(Path file) {
        return file.endsWith(DomainSupportedFiles.INFO.getFileName());
    }

    private boolean isAttributeFile(Path file) {
        return file.endsWith(DomainSupportedFiles.ATTRIBUTES.getFileName());
    }

    private boolean isReferenceFile(Path file) {
        return file.endsWith(DomainSupportedFiles.REFERENCE.getFileName());
    }
}
