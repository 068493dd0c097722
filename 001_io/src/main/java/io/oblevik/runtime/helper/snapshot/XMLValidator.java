/*
 * Checks XML, given as a stream or a string, against an XSD loaded from the class path. Each XSD
 * is compiled once into a Schema and kept in a static cache. Both public overloads wrap their
 * input as a StreamSource and go through one private path, which fetches the cached Schema and
 * runs a new Validator over the source; a validation error comes out as a SAXException.
 */
package io.oblevik.runtime.helper.snapshot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Validates XML against an XSD given as a class path resource name, for example
 * "schema/mpp-domain.xsd". Each schema is compiled once and kept.
 */
public final class XMLValidator {

    /**
     * Keyed by the resource name exactly as passed; entries are never removed.
     */
    private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<>();

    private XMLValidator() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    public static void validate(InputStream xml, String xsd) throws SAXException, IOException {
        validate(new StreamSource(xml), xsd);
    }

    public static void validate(String xml, String xsd) throws SAXException, IOException {
        validate(new StreamSource(new StringReader(xml)), xsd);
    }

    private static void validate(Source source, String xsd) throws SAXException, IOException {
        // A new Validator is made on every call because the cached Schema is shared across
        // threads, while a Validator keeps per-run state.
        Validator validator = schema(xsd).newValidator();
        // External DTDs and schemas named inside the validated file are not fetched.
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        validator.validate(source);
    }

    private static Schema schema(String xsd) throws SAXException, IOException {
        Schema schema = SCHEMAS.get(xsd);
        // Two threads that miss the same name at once may each compile it; the later put replaces
        // the earlier, equivalent Schema.
        if (schema == null) {
            URL url = XMLValidator.class.getClassLoader().getResource(xsd);
            if (url == null) {
                // A missing resource fails here, before anything is cached, so a later call looks
                // the resource up again.
                throw new FileNotFoundException("XSD not found on the class path: " + xsd);
            }
            schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
            SCHEMAS.put(xsd, schema);
        }
        return schema;
    }

}
