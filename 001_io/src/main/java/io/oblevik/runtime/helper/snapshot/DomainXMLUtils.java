/*
 * Loads a DomainDefinition from XML after validating it against the schema resource named by
 * CONFIG_XSD. The input can be a path string, a Path, an InputStream, or a Path that can be opened
 * twice, such as one inside a zip file system. Failures surface as ImportException from XMLUtils.
 */
package io.oblevik.runtime.helper.snapshot;

import io.oblevik.core.imports.xml.domain.DomainDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DomainXMLUtils {

    private static final String CONFIG_XSD = "schema/mpp-domain.xsd";

    private DomainXMLUtils() {
        throw new UnsupportedOperationException();
    }

    public static DomainDefinition getDomain(String xmlFilePath) {
        return getDomain(Paths.get(xmlFilePath));
    }

    public static DomainDefinition getDomain(Path xmlFilePath) {
        return XMLUtils.validateAndUnmarshalXML(xmlFilePath.toString(), CONFIG_XSD, DomainDefinition.class);
    }

    public static DomainDefinition getDomain(InputStream inputStream) {
        return XMLUtils.validateAndUnmarshalXML(inputStream, CONFIG_XSD, DomainDefinition.class);
    }

    public static DomainDefinition getDomainFromZip(Path pathToDefinitionInZip) throws IOException {
        // The file is opened twice because validation consumes the first stream; a fresh stream is
        // then unmarshalled.
        try (InputStream defInputStream = Files.newInputStream(pathToDefinitionInZip)){
            XMLUtils.validateXML(defInputStream, CONFIG_XSD);
        }
        try (InputStream defInputStream = Files.newInputStream(pathToDefinitionInZip)){
            return XMLUtils.unmarshal(defInputStream, DomainDefinition.class);
        }
    }
}
