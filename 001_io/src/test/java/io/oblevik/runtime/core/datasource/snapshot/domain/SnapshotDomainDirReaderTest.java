/*
 * Builds a small domain for profile DEMO in a temporary snapshot: a definition XML, element
 * directories with info and attribute files, and one element under a region version. It then
 * checks what SnapshotDomainDirReader returns for the collections and the element tree.
 * Collections must carry their order, visibility and the attributes of their collection type.
 * Element paths are built from type codes.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotDirReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class SnapshotDomainDirReaderTest {

    /**
     * Three types: ROOT holds the products collection of PRODUCT, PRODUCT holds the hidden covers
     * collection of COVER and has the NUMBER attribute premium.
     */
    private static final String DEF = """
            <domainDefinition><exportType>ALL</exportType><domainTypes>
              <domainType><profile>DEMO</profile><code>ROOT</code><name>Root</name><rootType>true</rootType>
                <typeCollections><typeCollection><code>products</code><name>Products</name><multiple>true</multiple>
                  <visible>true</visible><order>2</order><collectionTypeCode>PRODUCT</collectionTypeCode></typeCollection></typeCollections>
              </domainType>
              <domainType><profile>DEMO</profile><code>PRODUCT</code><name>Product</name><rootType>false</rootType>
                <typeCollections><typeCollection><code>covers</code><name>Covers</name><multiple>true</multiple>
                  <visible>false</visible><order>1</order><collectionTypeCode>COVER</collectionTypeCode></typeCollection></typeCollections>
                <typeAttributes><typeAttribute><attributeType>NUMBER</attributeType><code>premium</code><name>Premium</name>
                  <order>1</order></typeAttribute></typeAttributes>
              </domainType>
              <domainType><profile>DEMO</profile><code>COVER</code><name>Cover</name><rootType>false</rootType></domainType>
            </domainTypes></domainDefinition>""";

    /**
     * JUnit gives each test a fresh empty directory, so no files are left over from a previous
     * run.
     */
    @TempDir
    Path snapshot;

    @Test
    void readsTypesAndTheElementTreeOfAProfile() throws Exception {
        Path domain = snapshot.resolve("@domains/DEMO");
        write(domain.resolve("@def/DEMO.xml"), DEF);
        Path car = domain.resolve("@conf/products/CAR");
        write(car.resolve("info.txt"), "name = \"Car\"\ndescription = \"motor insurance\"\ntags = [\"motor\", \"retail\"]\n");
        write(car.resolve("attributes.txt"), "[[attr]]\nattributeCode = \"premium\"\nrefType = \"PARAMETER\"\nrefName = \"demo.rate\"\n");
        write(car.resolve("covers/OC/info.txt"), "name = \"Third party\"\n");
        // Elements under @regions/MOTOR/2 take region MOTOR and version "2", and neither directory
        // appears in their path.
        write(domain.resolve("@conf/products/@regions/MOTOR/2/TRUCK/info.txt"), "name = \"Truck\"\n");

        SnapshotDomainDirReader reader = new SnapshotDomainDirReader(snapshot.toFile(), new SnapshotDirReader());

        List<CollectionElement> collections = reader.getCollectionElements("DEMO");
        assertThat(collections).extracting(CollectionElement::code, CollectionElement::order, CollectionElement::visible)
                .containsExactlyInAnyOrder(tuple("products", 2, true), tuple("covers", 1, false));
        // The products collection lists premium because its collection type PRODUCT declares that
        // attribute.
        assertThat(collections).filteredOn(c -> c.code().equals("products")).singleElement()
                .satisfies(c -> assertThat(c.attrs()).extracting(AttributeType::attrType, AttributeType::code)
                        .containsExactly(tuple("NUMBER", "premium")));

        // Paths use type codes (PRODUCT, COVER) rather than collection directory names, and
        // elements outside @regions have a null region and version.
        assertThat(reader.getElements("DEMO"))
                .extracting(Element::path, Element::name, Element::regionCode, Element::versionNumber)
                .containsExactlyInAnyOrder(
                        tuple("/PRODUCT[CAR]", "Car", null, null),
                        tuple("/PRODUCT[CAR]/COVER[OC]", "Third party", null, null),
                        tuple("/PRODUCT[TRUCK]", "Truck", "MOTOR", "2"));
        Element carElement = reader.getElements("DEMO").stream().filter(e -> e.code().equals("CAR")).findFirst().orElseThrow();
        assertThat(carElement.description()).isEqualTo("motor insurance");
        assertThat(carElement.attributes()).singleElement().satisfies(a -> assertThat(a.toString()).contains("demo.rate"));
    }

    private static void write(Path file, String text) throws Exception {
        // Parent directories are created first, because Files.writeString fails when they are
        // missing.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
