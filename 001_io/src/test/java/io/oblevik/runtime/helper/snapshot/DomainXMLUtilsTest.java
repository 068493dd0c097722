/*
 * Checks DomainXMLUtils.getDomain, which validates a domain-definition XML stream against its
 * schema and reads it into the generated domain classes. One test builds a full definition from
 * the two fragments and checks typed values from it. The other feeds documents the schema refuses
 * and expects a single ImportException message.
 */
package io.oblevik.runtime.helper.snapshot;

import io.oblevik.core.imports.xml.domain.AttributeType;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.runtime.exception.ImportException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DomainXMLUtilsTest {

    /**
     * A root domain type with one multiple collection of PRODUCT elements at order 2 and one
     * NUMBER attribute. The attribute defaults to the parameter demo.rate.
     */
    private static final String TYPE = """
            <domainType><profile>DEMO</profile><code>ROOT</code><name>Root</name><rootType>true</rootType>
              <typeCollections><typeCollection><code>products</code><name>Products</name><multiple>true</multiple>
                <visible>true</visible><order>2</order><collectionTypeCode>PRODUCT</collectionTypeCode></typeCollection></typeCollections>
              <typeAttributes><typeAttribute><attributeType>NUMBER</attributeType><code>premium</code><name>Premium</name>
                <order>1</order><defaultRefType>PARAMETER</defaultRefType><defaultRefName>demo.rate</defaultRefName></typeAttribute></typeAttributes>
            </domainType>""";

    /**
     * A CAR element in the products collection, with one reference to a FIRE cover by path and one
     * tag.
     */
    private static final String ELEMENT = """
            <domainElement><profile>DEMO</profile><code>CAR</code><name>Car</name><collectionCode>products</collectionCode>
              <collectionTypeCode>PRODUCT</collectionTypeCode>
              <references><reference><collectionCode>covers</collectionCode><collectionTypeCode>COVER</collectionTypeCode>
                <path>/products/HOME/covers/FIRE/</path></reference></references>
              <tags><tagName>motor</tagName></tags>
            </domainElement>""";

    @Test
    void validatesAndReadsADomainDefinition() {
        // The fragments go inside domainTypes and domainElements of a definition with export type
        // ALL.
        DomainDefinition def = DomainXMLUtils.getDomain(stream(
                "<domainDefinition><exportType>ALL</exportType><domainTypes>" + TYPE + "</domainTypes>"
                        + "<domainElements>" + ELEMENT + "</domainElements></domainDefinition>"));

        DomainType type = def.getDomainTypes().getDomainType().get(0);
        // The schema's order is read as a BigInteger, and attributeType is read as the
        // AttributeType enum.
        assertThat(type.getTypeCollections().getTypeCollection().get(0).getOrder()).isEqualTo(BigInteger.TWO);
        assertThat(type.getTypeAttributes().getTypeAttribute().get(0).getAttributeType()).isEqualTo(AttributeType.NUMBER);
        DomainElement element = def.getDomainElements().getDomainElement().get(0);
        assertThat(element.getReferences().getReference().get(0).getPath()).isEqualTo("/products/HOME/covers/FIRE/");
        assertThat(element.getTags().getTagName()).containsExactly("motor");
    }

    /**
     * Four ways to fail: exportType missing, an export type or attribute type outside the schema's
     * enumerations, and a document that is not well formed. All four give the same ImportException
     * message, so the message alone does not tell which case it was.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "no export type      | <domainDefinition><domainTypes/></domainDefinition>",
            "unknown export type | <domainDefinition><exportType>SOME</exportType><domainTypes/></domainDefinition>",
            "unknown attr type   | <domainDefinition><exportType>ALL</exportType><domainTypes><domainType><profile>P</profile><code>C</code><name>N</name><rootType>true</rootType><typeAttributes><typeAttribute><attributeType>MONEY</attributeType><code>a</code><name>a</name><order>1</order></typeAttribute></typeAttributes></domainType></domainTypes></domainDefinition>",
            "not well formed     | <domainDefinition><exportType>ALL</exportType>"})
    void rejectsFilesOutsideTheSchema(String why, String xml) {
        assertThatThrownBy(() -> DomainXMLUtils.getDomain(stream(xml)))
                .isInstanceOf(ImportException.class)
                .hasMessage("The XML file does not match its schema.");
    }

    /**
     * Encodes the text as UTF-8 bytes for getDomain to read.
     */
    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
