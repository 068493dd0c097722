package io.oblevik.runtime.model.value;

import io.oblevik.runtime.config.DefinitionParser;
import io.oblevik.runtime.config.DefinitionTest;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.DatetimeType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.type.BooleanType;
import io.oblevik.runtime.type.IntegerType;
import io.oblevik.runtime.type.TypesDto;

/**
 * Test data: a saved policy bundle of {@link DefinitionTest#TEXT} (policy 1, insured person 7, risk 9
 * whose holder is a ref to the insured), with the value types the engine factory would install.
 */
public final class Policies {

    static {
        OblevikContext.initialize(new TypesDto(new StringType(), new NumberType(), new IntegerType(), new BooleanType(),
                new DateType(), new DatetimeType(), new LocalDateType(), new LocalDateTimeType()));
    }

    private Policies() {
    }

    /** Installs the value types only. */
    public static void types() {
    }

    public static Bundle policy() {
        BundleDef def = new DefinitionParser(DefinitionTest.TEXT).parse();
        Bundle b = new Bundle(def, 1);
        b.set("number", "P-1").set("premium", "12.50").set("insured.name", "Ann").set("note", "n");
        b.getEntity("insured").setId(7);
        EntityProperty risk = (EntityProperty) b.create("Risk");
        risk.setId(9);
        b.getCollection("risks").add(risk);
        b.set("risks[0].code", "FIRE");
        b.get("risks[0].holder").set(b.get("insured"));
        return b;
    }
}
