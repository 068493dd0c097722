/*
 * Checks the context types. An adhoc child looks up keys case-insensitively and falls back to its
 * parent. Dotted names walk nested contexts. A default context takes key/value pairs and level
 * values. Level values flatten to one string per level.
 */
package io.oblevik.runtime.engine.core.context;

import io.oblevik.runtime.core.AdhocContext;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.exception.TordeTraException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ContextTest {

    @Test
    void looksUpLocallyThenInTheParent() {
        OblevikContext parent = new OblevikContext().set("Age", 30).set("name", "Ann");
        // The child's NAME shadows the parent's name whatever the case. The parent keeps "Ann",
        // and getUserContext holds only the child's own key, stored as "name".
        AdhocContext child = new AdhocContext(parent, "NAME", "Bob");

        assertThat(child.get("name")).isEqualTo("Bob");
        assertThat(child.get("AGE")).isEqualTo(30);
        // getString turns the integer 30 into "30".
        assertThat(child.getString("age")).isEqualTo("30");
        assertThat(child.get("missing")).isNull();
        assertThat(child.has("age")).isTrue();
        assertThat(child.has("missing")).isFalse();
        assertThat(parent.get("name")).isEqualTo("Ann");
        assertThat(child.getUserContext()).containsOnlyKeys("name");
    }

    @Test
    void resolvesADottedPathThroughANestedContext() {
        OblevikContext ctx = new OblevikContext().set("client", new OblevikContext().set("age", 41));
        assertThat(ctx.get("client.age")).isEqualTo(41);
    }

    @Test
    void keepsLevelValuesAndRejectsUnpairedArguments() {
        DefaultContext ctx = new DefaultContext("k", 1);
        ctx.setLevelValues("CAR", 25);
        assertThat(ctx.getLevelValues()).containsExactly("CAR", 25);
        ctx.setLevelValues((Object[]) null);
        assertThat(ctx.getLevelValues()).isNull();
        // Constructor arguments after the first pair are also key/value pairs; an odd count
        // throws.
        assertThatThrownBy(() -> new DefaultContext("k", 1, "odd")).isInstanceOf(TordeTraException.class);
    }

    @Test
    void flattensLevelValuesOneSlotPerLevel() {
        // Worked example: {CAR} gives "CAR", {1,2} is joined with a comma into "1,2", and both an
        // empty array and null give null in their slot.
        assertThat(LevelValuesFlattener.flatten(new String[][]{{"CAR"}, {}, {"1", "2"}, null}))
                .containsExactly("CAR", null, "1,2", null);
    }
}
