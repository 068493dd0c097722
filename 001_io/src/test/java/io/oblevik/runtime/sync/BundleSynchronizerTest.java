/*
 * Covers how bundles are compared: DiffHelper splits the entities of two versions into inserts,
 * deletes and value updates, and BundleSynchronizer.eq decides whether two values, or two versions
 * of one entity, are equal. The types are registered once before all tests, since every bundle
 * here is built from them.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Policies;
import io.oblevik.runtime.model.value.ValueProperty;
import io.oblevik.runtime.sync.diff.BundleDiff;
import io.oblevik.runtime.sync.diff.EntityDiff;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BundleSynchronizerTest {

    @BeforeAll
    static void types() {
        Policies.types();
    }

    @Test
    void diffsTwoVersionsOfABundle() {
        Bundle prev = Policies.policy();
        // The extra Risk with id 10 goes to the end of risks, so at(1) in the copy is its version,
        // and the diff reports the previous instance as deleted.
        EntityProperty gone = (EntityProperty) prev.create("Risk");
        gone.setId(10);
        prev.getCollection("risks").add(gone);

        Bundle next = prev.deepcopy(false);
        next.getCollection("risks").at(1).remove();
        next.set("insured.name", "Bob");
        next.getCollection("risks").add(next.create("Risk"));

        BundleDiff diff = new DiffHelper().diff(prev, next);

        // The added Risk has not been given an id, so it shows as 0.
        assertThat(diff.getEntitiesToInsert()).extracting(EntityProperty::getId).containsExactly(0L);
        assertThat(diff.getEntitiesToDelete()).containsExactly(gone);
        assertThat(diff.getEntitiesToUpdate()).singleElement().satisfies(d -> {
            assertThat(d.getId()).isEqualTo(7);
            assertThat(d.getValueDiffs()).extracting(EntityDiff.ValueDiff::toString).containsExactly("name: Ann -> Bob");
        });
        assertThat(new BundleSynchronizer().diff(prev, next).getToRef()).singleElement()
                .satisfies(r -> assertThat(r.getRefTarget()).isSameAs(next.get("insured")));
        // With no previous version, every entity of the policy counts as an insert, three here.
        assertThat(new DiffHelper().diff(null, prev).getEntitiesToInsert()).hasSize(3);
    }

    /**
     * An empty string equals a missing value, numbers compare by value so that 1.0 equals 1, and a
     * date never equals null.
     */
    @ParameterizedTest
    @CsvSource(value = {
            "string, '', NULL, true",
            "string, a, A, false",
            "number, 1.0, 1, true",
            "number, 1, 2, false",
            "date, 2024-01-05, NULL, false"}, nullValues = "NULL")
    void emptyValuesAreEqualAndOthersCompareByValue(String type, String v1, String v2, boolean equal) {
        BundleSynchronizer sync = new BundleSynchronizer();
        ValueProperty p1 = value(type, v1);
        assertThat(sync.eq(p1, value(type, v2))).isEqualTo(equal);
        // Each pair is checked both ways, so eq has to be symmetric.
        assertThat(sync.eq(value(type, v2), p1)).isEqualTo(equal);
        // Against no property at all, only the empty string counts as equal.
        assertThat(sync.eq(p1, null)).isEqualTo(v1.isEmpty());
    }

    @Test
    void onlyVersionsOfTheSameEntityCompare() {
        Bundle b = Policies.policy();
        // insured and the first risk are different entities, so eq throws instead of answering
        // false.
        assertThatThrownBy(() -> new BundleSynchronizer().eq(b.getEntity("insured"), b.getEntity("risks[0]")))
                .isInstanceOf(OblevikRuntimeException.class);
    }

    private static ValueProperty value(String type, String text) {
        ValueProperty p = new ValueProperty(type);
        p.set(text);
        return p;
    }
}
