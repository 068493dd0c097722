/*
 * Reads the DEMO definition from the snapshot test data, converts it into a sandbox and back, and
 * checks that the round trip prints the same definition. A second test writes only the DEMO
 * profile's context.def into a zip and reads the definition from there; a profile missing from the
 * zip fails with its name in the message.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.config.DefinitionPrinter;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.def.BundleDef;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SandboxTest {

    @Test
    void aSnapshotDefinitionBecomesASandboxAndBack() {
        BundleDefinitionSource source = new SnapshotBundleDefinitionSource(SnapshotTestEngine.snapshotDir());
        BundleDef def = source.getDefinition("DEMO");
        // A second read returns the same instance, so the source keeps the definitions it has
        // loaded.
        assertThat(source.getDefinition("DEMO")).isSameAs(def);

        GmoSandbox sandbox = new SandboxConverter().createSandbox(def, 5);
        // Sorting puts the entities in name order: Line, Person, Quote.
        sandbox.sort();

        assertThat(sandbox.getEntities()).extracting(GmoSandboxEntity::toStringInline).containsExactly(
                "Line (tab QUOTE_LINE) attrs: amount(number), channel(string), ",
                "Person attrs: name(string), ",
                "Quote (root) (tab QUOTE) attrs: channel(string), insured(Person), lines(Line), note(string), product(string), ");
        GmoSandboxEntity quote = sandbox.getEntity("Quote").orElseThrow();
        // Read in the summary's attribute order, the list gives product the DB_COLUMN binding that
        // matches its PRODUCT_CODE column, and gives note the NO binding of an attribute described
        // as not stored.
        assertThat(quote.getAttributes()).extracting(GmoSandboxAttribute::getGmoBinding)
                .containsExactly("GENERIC", "YES", "YES", "NO", "DB_COLUMN");
        assertThat(quote.findAttribute("product").getColumnName()).isEqualTo("PRODUCT_CODE");
        assertThat(quote.findAttribute("note").getDescription()).isEqualTo("not stored");
        assertThat(sandbox.getEntity("Person").orElseThrow().isTransient()).isTrue();
        assertThat(sandbox.getEntity("Line").orElseThrow().findAttribute("amount").getGmoBinding()).isEqualTo("GENERIC");

        BundleDef back = new SandboxConverter().createDef(sandbox);
        // The round trip is compared through the standard printer's text rather than through
        // object identity.
        assertThat(DefinitionPrinter.standardPrinter(back).print()).isEqualTo(DefinitionPrinter.standardPrinter(def).print());
    }

    @Test
    void aZippedSnapshotServesTheSameDefinition(@TempDir Path dir) throws IOException {
        File zip = dir.resolve("snapshot.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // The entry path follows the layout of the snapshot directory, so the same profile
            // lookup finds DEMO inside the zip.
            out.putNextEntry(new ZipEntry("@profiles/DEMO/context.def"));
            out.write(Files.readAllBytes(SnapshotTestEngine.snapshotDir().toPath().resolve("@profiles/DEMO/context.def")));
        }
        BundleDef def = new SnapshotBundleDefinitionSource(zip).getDefinition("DEMO");

        assertThat(def.getName()).isEqualTo("Quote");
        assertThat(def.findType("Line")).isNotNull();
        assertThatThrownBy(() -> new SnapshotBundleDefinitionSource(zip).getDefinition("NONE"))
                .isInstanceOf(OblevikRuntimeException.class).hasMessageContaining("NONE");
    }
}
