/*
 * Checks Bundle on the policy built by Policies: reads by dotted and indexed paths, and refs that
 * share the insured entity. It also covers the walk order, marshalling, removal rules tied to ref
 * counts, deep copies, equality of elements and values, and the exceptions for wrong use. Each
 * test starts from a fresh policy() bundle, so changes made by one test do not reach another.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.exception.OblevikBundleException;
import io.oblevik.runtime.exception.OblevikBundleIllegalGetException;
import io.oblevik.runtime.exception.OblevikBundleRemoveException;
import io.oblevik.runtime.exception.OblevikBundleUsageException;
import io.oblevik.runtime.helper.BundleWalker;
import io.oblevik.runtime.helper.PropertyVisitor;
import io.oblevik.runtime.marshaller.BundleMarshaller;
import io.oblevik.runtime.marshaller.LobData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BundleTest {

    @Test
    void buildsWalksAndMarshalsABundle() {
        Bundle b = Policies.policy();

        assertThat(b.getString("number")).isEqualTo("P-1");
        assertThat(b.getDecimal("premium")).isEqualByComparingTo("12.5");
        assertThat(b.getString("risks[0].holder.name")).isEqualTo("Ann");
        // risks[0].holder is a ref, and reading through it gives the very property stored under
        // insured, whose ref count is 1.
        assertThat(b.getEntity("risks[0].holder")).isSameAs(b.get("insured"));
        assertThat(b.get("insured").getRefCount()).isEqualTo(1);
        assertThat(b.has("insured.name")).isTrue();
        // has is false for insured.birth, which policy() never sets.
        assertThat(b.has("insured.birth")).isFalse();

        List<String> seen = new ArrayList<>();
        // The walk is depth first in field order. The root comes first with a null path, and a ref
        // is reported as REF without visiting its target.
        BundleWalker.walk(b, new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType type) {
                seen.add(type + " " + p.getCanonicalPath());
            }
        });
        assertThat(seen).containsExactly("ENTITY null", "VALUE number", "VALUE premium", "ENTITY insured",
                "VALUE insured.name", "VALUE note", "COLLECTION risks", "ENTITY risks[0]", "VALUE risks[0].code",
                "REF risks[0].holder");

        BundleMarshaller marshaller = new BundleMarshaller();
        LobData lob = marshaller.unmarshall(marshaller.marshall(b));
        // POLICY maps number and premium, PERSON maps name: only unmapped values and unmapped types are stored
        assertThat(lob.getRoot().getFields()).containsOnlyKeys("note");
        // The risk is stored as a fragment with its id 9, parent id 1 (the policy) and its
        // unmapped code FIRE.
        assertThat(lob.getFragments()).singleElement()
                .satisfies(f -> assertThat(f.getId()).isEqualTo(9))
                .satisfies(f -> assertThat(f.getPid()).isEqualTo(1))
                .satisfies(f -> assertThat(f.getFields()).containsEntry("code", "FIRE"));
        // The holder ref is stored separately as target id 7, owned by entity 9 under the property
        // holder.
        assertThat(lob.getRefs()).singleElement()
                .satisfies(r -> assertThat(r.getId()).isEqualTo(7))
                .satisfies(r -> assertThat(r.getOwnerId()).isEqualTo(9))
                .satisfies(r -> assertThat(r.getOwnerPropertyName()).isEqualTo("holder"));
    }

    @Test
    void aReferencedEntityIsRemovedOnlyAfterItsReferences() {
        Bundle b = Policies.policy();
        Property insured = b.get("insured");

        assertThatThrownBy(() -> b.remove("insured")).isInstanceOf(OblevikBundleRemoveException.class);
        assertThat(b.contains(insured)).isTrue();

        b.getCollection("risks").clear();
        assertThat(insured.getRefCount()).isZero();
        // Once removed, the entity is out of the bundle and its bundle link is null.
        assertThat(b.remove("insured")).isSameAs(insured);
        assertThat(b.has("insured")).isFalse();
        assertThat(b.contains(insured)).isFalse();
        assertThat(insured.getBundle()).isNull();
    }

    @Test
    void aDeepCopyPointsItsReferencesIntoTheCopy() {
        Bundle b = Policies.policy();
        Bundle copy = b.deepcopy(false);

        // refs compare by target identity, so the copy equals the original only outside its refs
        assertThat(copy.getFields()).containsOnlyKeys(b.getFields().keySet());
        // The copy's insured is equal to the original's but is a different object.
        assertThat(copy.get("insured")).isEqualTo(b.get("insured")).isNotSameAs(b.get("insured"));
        assertThat(copy.get("risks")).isNotEqualTo(b.get("risks"));
        assertThat(copy.getString("risks[0].code")).isEqualTo("FIRE");
        // The copied ref points to the copy's insured, which again has a ref count of 1.
        assertThat(copy.getEntity("risks[0].holder")).isSameAs(copy.get("insured")).isNotSameAs(b.get("insured"));
        assertThat(copy.get("insured").getRefCount()).isEqualTo(1);

        // Setting premium on the copy leaves the original at 12.5.
        copy.set("premium", new BigDecimal("13"));
        assertThat(b.getDecimal("premium")).isEqualByComparingTo("12.5");
        assertThat(b.deepcopy().isNotSaved()).isTrue();
    }

    @Test
    void equalElementsOfACollectionKeepTheirOwnPlaces() {
        Bundle b = Policies.policy();
        Property other = b.create("Risk");
        for (int i = 0; i < 2; i++) {
            Property risk = b.create("Risk");
            b.getCollection("risks").add(risk);
            risk.set("holder", b.get("insured"));
        }
        assertThat(b.get("risks[1]")).isEqualTo(b.get("risks[2]"));
        // The path comes from the element's position, so equality with risks[1] does not change it
        // to risks[1].
        assertThat(b.get("risks[2]").getCanonicalPath()).isEqualTo("risks[2]");

        Bundle copy = b.deepcopy(false);
        assertThat(copy.getEntity("risks[2].holder")).isSameAs(copy.get("insured"));
        // The copy rebuilds all three refs into its own insured.
        assertThat(copy.get("insured").getRefCount()).isEqualTo(3);

        Property second = b.get("risks[2]");
        // Setting other on risks[2] replaces only that slot. The equal risks[1] and its ref stay
        // as they were.
        second.set(other);
        assertThat(b.get("risks[2]")).isSameAs(other);
        assertThat(b.getEntity("risks[1].holder")).isSameAs(b.get("insured"));
    }

    @Test
    void equalValuesHashAlikeWhereverTheyAre() {
        Bundle b = Policies.policy();
        // After this, code and note both hold "n". They are equal, hash alike, and collapse to one
        // entry in a HashSet, whatever their paths.
        b.set("risks[0].code", "n");
        assertThat(b.get("risks[0].code")).isEqualTo(b.get("note")).hasSameHashCodeAs(b.get("note"));
        assertThat(new java.util.HashSet<>(List.of(b.get("risks[0].code"), b.get("note")))).hasSize(1);
    }

    @Test
    void wrongUseFailsWithABundleException() {
        Bundle b = Policies.policy();
        // An unknown path and an unknown type throw OblevikBundleException. Reading the insured
        // entity as a string throws the illegal-get subtype.
        assertThatThrownBy(() -> b.get("unknown")).isInstanceOf(OblevikBundleException.class);
        assertThatThrownBy(() -> b.getString("insured")).isInstanceOf(OblevikBundleIllegalGetException.class);
        // at(0) on a plain value and an index past the end of risks throw usage exceptions. remove
        // without arguments is not supported on a Bundle.
        assertThatThrownBy(() -> b.get("number").at(0)).isInstanceOf(OblevikBundleUsageException.class);
        assertThatThrownBy(() -> b.get("risks[1]")).isInstanceOf(OblevikBundleUsageException.class);
        assertThatThrownBy(() -> b.create("Unknown")).isInstanceOf(OblevikBundleException.class);
        assertThatThrownBy(b::remove).isInstanceOf(UnsupportedOperationException.class);
    }
}
