/*
 * Reads a reference file from a snapshot domain directory and attaches it as a Reference to the
 * wrapped domain element. The collection code is the name of the file's grandparent directory, and
 * it is resolved to a collection definition of the element's domain type. The file's first line
 * becomes the reference path, which must end in a bracketed code equal to the name of the file's
 * own directory. Each failed step raises ImportException, and the element is changed only after
 * all checks pass.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.imports.xml.domain.References;
import io.oblevik.runtime.exception.ImportException;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ReferenceProcessor {

  private final SnapshotFileHelper snapshotFileHelper;

  private final DomainDefinitionXmlHelper domainDefinitionXmlHelper;

  public ReferenceProcessor(SnapshotFileHelper snapshotFileHelper, DomainDefinitionXmlHelper domainDefinitionXmlHelper) {
    this.snapshotFileHelper = snapshotFileHelper;
    this.domainDefinitionXmlHelper = domainDefinitionXmlHelper;
  }

  public void process(DomainWrapper domainWrapper, Path file) throws IOException {
    DomainElement domainElement = domainWrapper.getDomainElement();
    DomainTypeCollection domainTypeCollection = tryToFindDomainTypeCollectionFor(domainWrapper, file, domainElement);
    // Only the first line is used; an empty file yields no reference and fails here with the file
    // path in the message.
    Reference referenceFromFile = readReferenceFromFile(file, domainTypeCollection).orElseThrow(() -> new ImportException(String.format("Path from reference.txt is missing: %s", file)));
    validateReferencePath(referenceFromFile, file);
    // The References container is created lazily; each processed file appends one entry, and
    // duplicates are not filtered.
    if (domainElement.getReferences() == null) {
      domainElement.setReferences(new References());
    }
    domainElement.getReferences().getReference().add(referenceFromFile);
  }

  private DomainTypeCollection tryToFindDomainTypeCollectionFor(DomainWrapper domainWrapper, Path file,
      DomainElement domainElement) {
    DomainType domainType = domainWrapper.getDomainType();
    // The collection directory is two levels up: for .../coll/ITEM/reference.txt it is .../coll.
    Path collectionDir = file.getParent().getParent();
    String collectionCode = snapshotFileHelper.getDirectoryName(collectionDir);
    Optional<DomainTypeCollection> domainTypeCollection = domainDefinitionXmlHelper.getDomainTypeCollection(
        domainType, collectionCode);
    return domainTypeCollection.orElseThrow(() -> new ImportException(String.format("Missing domain type collection"
            + " definition for %s in %s",
        domainElement.getCollectionCode(), domainType)));
  }

  private void validateReferencePath(Reference referenceFromFile, Path file) {
    // Example: in directory ITEM, the line "a[X]/b[ITEM]" is stored as "a[X]/b[ITEM]/", yields
    // code ITEM and passes; a line with no '[' yields an empty code, which does not match.
    String elementReferenceName = snapshotFileHelper.getDirectoryName(file.getParent());
    String elementCodeFromPath = retrieveCode(referenceFromFile.getPath());
    if (!Objects.equals(elementReferenceName, elementCodeFromPath)) {
      throw new ImportException(String.format("Reference path element: '%s' defined in file is not the same as "
              + "directory name: '%s'", elementCodeFromPath,
          elementReferenceName));
    }
  }

  private String retrieveCode(String fullPath) {
    // Takes the text after the last '[' up to the first ']' that follows it; if there is no ']',
    // everything after the last '[' is returned.
    return StringUtils.substringBefore(
        StringUtils.substringAfterLast(fullPath, "["), "]");
  }

  private Optional<Reference> readReferenceFromFile(Path file, DomainTypeCollection domainTypeCollection)
      throws IOException {
    // try-with-resources closes the file handle once the first line has been taken or reading
    // fails.
    try (Stream<String> streamLines = Files.lines(file)) {
      return streamLines
          .map(line -> line + "/")
          .map(line -> createReference(domainTypeCollection, line))
          .findFirst();
    }
  }

  private Reference createReference(DomainTypeCollection domainTypeCollection, String line) {
    Reference reference = new Reference();
    reference.setCollectionCode(domainTypeCollection.getCode());
    reference.setCollectionTypeCode(domainTypeCollection.getCollectionTypeCode());
    reference.setPath(line);
    return reference;
  }

}
