/*
 * Tests the definition text format end to end. The sample policy model in TEXT is parsed with
 * DefinitionParser, the resulting BundleDef is checked, it is printed with DefinitionPrinter, and
 * the print is parsed again. The sample covers root naming, columns, transient marks, collections,
 * a reference to a type defined later, and descriptions with '#' inside them.
 */
package io.oblevik.runtime.config;

import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.PropertyDef;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

public class DefinitionTest {

    /** A policy model: root with columns, a forward reference, a collection, transient parts, descriptions. */
    public static final String TEXT = String.join("\n",
            "# policy model",
            "def /Policy table POLICY @desc the policy # not a comment",
            "  number string column POL_NO   @desc policy number",
            "  premium number column # mapped to PREMIUM",
            "  insured Person",
            "  risks Risk*",
            "  @transient note string",
            "def Person, table PERSON",
            "  name string; column",
            "  birth date",
            "@transient",
            "def Risk @desc a risk",
            "  @transient code string",
            "  holder Person");

    @Test
    void parsesTheModelAndPrintsItBack() {
        BundleDef def = new DefinitionParser(TEXT).parse();

        assertThat(def.getName()).isEqualTo("Policy");
        // After '@desc' a '#' stays part of the description. On the premium line, where no '@desc'
        // comes first, '#' starts a comment that is dropped.
        assertThat(def.getDescription()).isEqualTo("the policy # not a comment");
        assertThat(def.getRootTupleDef().getTableName()).isEqualTo("POLICY");
        assertThat(def.getRootTupleDef().getProperty("number").getColumn()).isEqualTo("POL_NO");
        // A bare "column" keyword takes the property name as the column name. So premium maps to
        // "premium", not to the PREMIUM that appears only in the comment.
        assertThat(def.getRootTupleDef().getProperty("premium").getColumn()).isEqualTo("premium");
        assertThat(def.getProp("number").getDescription()).isEqualTo("policy number");
        assertThat(def.getProp("note").isTransient()).isTrue();
        assertThat(def.getProp("number").isTransient()).isFalse();

        EntityType risk = def.findType("Risk");
        PropertyDef risks = def.getProp("risks");
        assertThat(risks.isCollection()).isTrue();
        // "Risk*" marks a collection of Risk, a type defined further down, and resolves to the
        // same EntityType instance that findType returns.
        assertThat(risks.getType().getCompoundType()).isSameAs(risk);
        // An "@transient" line of its own applies to the def that follows it.
        assertThat(risk.isTransient()).isTrue();
        assertThat(risk.getProp("holder").getType().getCompoundType()).isSameAs(def.findType("Person"));
        // The comma in "Person, table" and the semicolon in "string; column" are accepted as
        // separators, and the bare column again takes the property name.
        assertThat(def.getTupleDef("Person").getProperty("name").getColumn()).isEqualTo("name");
        // The transient type Risk gets no tuple definition.
        assertThat(def.getTupleDef("Risk")).isNull();
        // The root Policy is not listed among the entity types.
        assertThat(def.getAllEntityTypes()).extracting(EntityType::getName).containsExactlyInAnyOrder("Person", "Risk");

        String printed = DefinitionPrinter.standardPrinter(def).print();
        // The printer orders properties by name, drops comments and stray separators, and spells
        // out every column name. It separates definitions by a blank line and does not print the
        // "@transient" of code inside the transient type Risk.
        assertThat(printed).isEqualTo(String.join("\n",
                "def /Policy table POLICY @desc the policy # not a comment",
                "  insured Person",
                "  @transient note string",
                "  number string column POL_NO @desc policy number",
                "  premium number column premium",
                "  risks Risk*",
                "",
                "def Person table PERSON",
                "  birth date",
                "  name string column name",
                "",
                "@transient",
                "def Risk @desc a risk",
                "  code string",
                "  holder Person"));
        BundleDef reparsed = new DefinitionParser(printed).parse();
        assertThat(DefinitionPrinter.standardPrinter(reparsed).print()).isEqualTo(printed);
        // Although the printed text carries no "@transient" on code, the reparsed property is
        // still transient.
        assertThat(reparsed.findType("Risk").getProp("code").isTransient()).isTrue();
    }

    @Test
    void prettyPrinterAlignsDescriptions() {
        String pretty = DefinitionPrinter.prettyPrinter(new DefinitionParser(TEXT).parse()).print();
        // longest attribute line "  premium number column premium" (31) + 3: attribute '@desc' at 34, entity '@desc' 4 left
        assertThat(pretty.lines().filter(l -> l.contains("@desc")).map(l -> l.indexOf("@desc")))
                .containsExactly(30, 34, 30);
    }

    @ParameterizedTest
    @CsvSource({"def /Quote, Quote", "def Bundle, Bundle", "def Item, Bundle"})
    void theRootIsNamedBySlashOrBundleElseAnEmptyBundle(String header, String rootName) {
        BundleDef def = new DefinitionParser(header + "\n  a string").parse();
        assertThat(def.getName()).isEqualTo(rootName);
        // Only "def Item" leaves the root empty. With neither a slash nor the name Bundle, the
        // header opens an entity type Item, the attribute "a" goes to it, and the root falls back
        // to an empty Bundle.
        assertThat(def.getProps().isEmpty()).isEqualTo(header.equals("def Item"));
        // A root named Bundle prints as "def Bundle" and any other name as "def /Name", so each
        // header here round-trips.
        assertThat(DefinitionPrinter.standardPrinter(def).print()).startsWith(rootName.equals("Bundle") ? "def Bundle" : "def /" + rootName);
    }

    @Test
    void anAttributeBeforeAnyDefinitionIsRejected() {
        // An attribute line needs an earlier def to attach to.
        assertThatThrownBy(() -> new DefinitionParser("a string").parse()).isInstanceOf(IllegalStateException.class);
    }
}
