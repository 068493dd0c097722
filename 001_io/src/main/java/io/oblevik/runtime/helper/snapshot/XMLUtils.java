/*
 * Validates XML against an XSD through XMLValidator and unmarshals it into a given class with
 * JAXB, turning every checked failure into ImportException with a message obtained by key. The
 * file-based methods open the file separately for validation and unmarshalling. The stream
 * overload reads the stream into one byte array that serves both steps. The private unmarshal path
 * builds a new JAXBContext on every call and reads through a SAX reader configured by
 * createParserFactory.
 */
package io.oblevik.runtime.helper.snapshot;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.runtime.exception.ImportException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Slf4j
public class XMLUtils {

    private static final String XML_VALIDATION_ERROR = "common.import.xmlValidationError";
    private static final String XML_FILE_ERROR = "common.import.xmlFileError";
    private static final String INCORRECT_XML = "common.import.incorrectXML";

    private XMLUtils() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * Validation reads this first stream; unmarshal then opens the file again itself, so the file
     * must stay readable between the two steps.
     */
    public static <T> T validateAndUnmarshalXML(String xmlFilename, String xsd, Class<T> clazz) {
        try (InputStream stream = new FileInputStream(xmlFilename)) {
            XMLValidator.validate(stream, xsd);
            return unmarshal(xmlFilename, clazz);
        } catch (SAXException e) {
            throw new ImportException(message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            throw new ImportException(message(XML_FILE_ERROR), e);
        }
    }

    public static void validateXML(InputStream stream, String xsd) {
        try {
            XMLValidator.validate(stream, xsd);
        } catch (SAXException e) {
            throw new ImportException(message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            throw new ImportException(message(XML_FILE_ERROR), e);
        }
    }


    /**
     * Reads the bytes once, and they feed both validation and unmarshalling, letting the parser
     * detect the encoding, since the stream can be read only once.
     */
    public static <T> T validateAndUnmarshalXML(InputStream stream, String xsd, Class<T> clazz) {
        try {
            byte[] source = stream.readAllBytes();
            XMLValidator.validate(new ByteArrayInputStream(source), xsd);
            // This path uses the SAX reader configured in createParserFactory.
            return unmarshal(new ByteArrayInputStream(source), clazz);
        } catch (SAXException e) {
            throw new ImportException(message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            throw new ImportException(message(XML_FILE_ERROR), e);
        }
    }

    public static <T> T unmarshal(String xmlFilename, Class<T> clazz) {
        try (InputStream stream = new FileInputStream(xmlFilename)) {
            return unmarshal(clazz, stream);
        } catch (FileNotFoundException | JAXBException e) {
            throw new ImportException(message(INCORRECT_XML), e);
        } catch (IOException e) {
            throw new ImportException(message(XML_FILE_ERROR), e);
        } catch (ParserConfigurationException e) {
            // Parser configuration failures keep the exception's own message instead of a keyed
            // one.
            throw new ImportException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new ImportException(message(XML_VALIDATION_ERROR), e);
        }
    }

    public static <T> T unmarshal(InputStream stream, Class<T> clazz) {
        try {
            return unmarshal(clazz, stream);
        } catch (JAXBException e) {
            throw new ImportException(message(INCORRECT_XML), e);
        } catch (ParserConfigurationException e) {
            throw new ImportException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new ImportException(message(XML_VALIDATION_ERROR), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmarshal(Class<T> clazz, InputStream stream) throws ParserConfigurationException, SAXException,
            JAXBException {
        JAXBContext jc = JAXBContext.newInstance(clazz);
        // Unmarshalling with the declared type binds the root element to clazz without needing a
        // root-element annotation, and getValue unwraps the JAXBElement.
        return (T) jc.createUnmarshaller().unmarshal(getXmlSource(stream), clazz).getValue();
    }

    private static Source getXmlSource(InputStream stream) throws ParserConfigurationException, SAXException {
        return new SAXSource(createParserFactory().newSAXParser().getXMLReader(), new InputSource(stream));
    }

    private static SAXParserFactory createParserFactory () throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Secure processing, disabled external general and parameter entities and no external DTD
        // loading stop the parser from resolving external content while reading the stream.
        spf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return spf;
    }
}
