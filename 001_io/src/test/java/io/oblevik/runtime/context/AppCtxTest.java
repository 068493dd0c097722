/*
 * Tests AppCtx, the path-based context over a bundle, on a Quote with two lines built by quote().
 * The tests cover engine lookups through a snapshot engine, path syntax with filters and an
 * enclosing type, adapters registered for a type, and BundleContext over the same bundle.
 * Registered adapters are static on AppCtx, so they are removed after each test.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.config.DefinitionParser;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.model.value.Property;
import io.oblevik.runtime.model.value.Policies;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AppCtxTest {

    private static final String QUOTE = String.join("\n",
            "def /Quote",
            "  product string",
            "  channel string",
            "  lines Line*",
            "def Line",
            "  channel string",
            "  amount number");

    private static Bundle quote() {
        Policies.types();
        Bundle b = new Bundle(new DefinitionParser(QUOTE).parse(), 1);
        b.set("product", "CAR").set("channel", "AGENT");
        for (String channel : new String[]{"WEB", "AGENT"}) {
            Property line = b.create("Line");
            b.getCollection("lines").add(line);
            line.set("channel", channel);
            // The amount is the channel's length: WEB gives 3 and AGENT gives 5, values the path
            // and adapter tests rely on.
            line.set("amount", channel.length());
        }
        return b;
    }

    @AfterEach
    void noAdapters() {
        // Without this, the adapter registered in aRegisteredAdapterAnswersForItsType would stay
        // in force for the tests that run after it.
        AppCtx.unregisterAdapters();
    }

    @Test
    void theEngineReadsItsLevelsFromBundleProperties() {
        try (SnapshotTestEngine snapshot = SnapshotTestEngine.create()) {
            OblevikEngine engine = snapshot.engine();
            AppCtx ctx = new AppCtx(quote());

            // The root's own channel AGENT gives rate 1.2. Passing the pair "channel", "WEB" with
            // the same property overrides it and gives 1.5.
            assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("1.2");
            assertThat(engine.get("demo.rate", new AppCtx(ctx.property, "channel", "WEB")).getBigDecimal("rate"))
                    .isEqualByComparingTo("1.5");
            // an element reads its own channel and the product of the entity holding its collection
            List<BigDecimal> rates = new ArrayList<>();
            for (AppCtx line : ctx.getCollection("lines")) {
                rates.add(engine.get("demo.rate", line).getBigDecimal("rate"));
            }
            assertThat(rates).containsExactly(new BigDecimal("1.5"), new BigDecimal("1.2"));
        }
    }

    @Test
    void pathsReachValuesElementsQueriesAndEnclosingTypes() {
        AppCtx ctx = new AppCtx(quote());
        // "[channel = WEB]" picks the collection element whose channel equals WEB.
        AppCtx web = ctx.getAppCtx("lines[channel = WEB]");

        assertThat(ctx.get("product")).isEqualTo("CAR");
        // The filter matches the line with amount 5, which is the AGENT line.
        assertThat(ctx.get("lines[amount = 5].channel")).isEqualTo("AGENT");
        // A filter that matches no element gives null instead of throwing.
        assertThat(ctx.get("lines[amount = 9]")).isNull();
        assertThat(web.get("amount")).isEqualTo(new BigDecimal("3"));
        // From a line, "quote" reaches the enclosing Quote root, whose channel is AGENT.
        assertThat(web.get("quote.channel")).isEqualTo("AGENT");
        assertThat(ctx.get("missing")).isNull();
        AppCtx adhoc = new AppCtx("channel", "WEB");
        // An empty path gives the context itself.
        assertThat(adhoc.get("")).isSameAs(adhoc);
        // An explicit name/value pair wins over a bundle property of the same name.
        assertThat(new AppCtx(ctx.property, "lines", "shadowed").get("lines")).isEqualTo("shadowed");
        // A path that ends on a simple value cannot be made into a context.
        assertThatThrownBy(() -> ctx.getAppCtx("product")).isInstanceOf(OblevikRuntimeException.class);
        // A single extra argument without a partner value is rejected.
        assertThatThrownBy(() -> new AppCtx(ctx.property, 7)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void aRegisteredAdapterAnswersForItsType() {
        AppCtx.registerAdapter("Line", p -> new PropertyAdapter(p) {
            @Override
            protected Object handle(String path) {
                // "doubled" is computed from amount, 3 to 6 and 5 to 10. Every other path falls
                // back to standardGet, so channel still reads normally.
                return "doubled".equals(path) ? ((BigDecimal) standardGet("amount")).multiply(new BigDecimal(2)) : standardGet(path);
            }
        });
        List<Object> seen = new ArrayList<>();
        for (AppCtx line : new AppCtx(quote()).getCollection("lines")) {
            seen.add(line.get("doubled"));
            seen.add(line.get("channel"));
        }
        assertThat(seen).containsExactly(new BigDecimal("6"), "WEB", new BigDecimal("10"), "AGENT");
    }

    @Test
    void aBundleContextGivesValuesAndCollectionsOfContexts() {
        BundleContext ctx = new BundleContext(quote());
        List<Object> channels = new ArrayList<>();
        // Getting a collection from a BundleContext yields a BundleCollectionAdapter whose
        // elements are contexts.
        for (OblevikContext line : (BundleCollectionAdapter) ctx.get("lines")) {
            channels.add(line.get("channel"));
        }
        assertThat(ctx.get("product")).isEqualTo("CAR");
        assertThat(channels).containsExactly("WEB", "AGENT");
    }
}
