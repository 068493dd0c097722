/*
 * Immutable bundle of one instance of each value type, with getters, a builder and an all-args
 * constructor generated by Lombok. Fields left unset in the builder stay null. IntegerType and
 * BooleanType here resolve to the classes in this package, not the engine's.
 */
package io.oblevik.runtime.type;

import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.DatetimeType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class TypesDto {

    private final StringType stringType;
    private final NumberType numberType;
    private final IntegerType integerType;
    private final BooleanType booleanType;
    private final DateType dateType;
    private final DatetimeType datetimeType;
    private final LocalDateType localDateType;
    private final LocalDateTimeType localDateTimeType;

}
