/*
 * Lists the argument data types a function can declare. Each entry pairs a declared name with the
 * Java class an argument should have and the engine type used to convert a mismatched value. The
 * validator looks an entry up by name and skips the complex entries. For the rest, it compares the
 * argument's class with the preferred class and converts through the type when the classes differ.
 */
package io.oblevik.runtime.function.argument;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.type.BooleanType;
import io.oblevik.runtime.type.IntegerType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum FunctionArgumentDataType {

    BOOLEAN("BOOLEAN", Boolean.class, new BooleanType()),
    INTEGER("INTEGER", Integer.class, new IntegerType()),
    BIG_DECIMAL("BIG_DECIMAL", BigDecimal.class, new NumberType()),
    DATE("DATE", Date.class, new DateType()),
    LOCALDATE("LOCALDATE", LocalDate.class, new LocalDateType()),
    LOCALDATETIME("LOCALDATETIME", LocalDateTime.class, new LocalDateTimeType()),
    STRING("STRING", String.class, new StringType()),
    /**
     * These three accept any object and have no converter type. They sit in
     * COMPLEX_DATA_TYPES_NAMES, so validation returns before their null type would be used.
     */
    OBJECT("OBJECT", Object.class, null),
    SPECIFIED_CLASS("SPECIFIED_CLASS", Object.class, null),
    EXTERNAL_CLASS("EXTERNAL_CLASS", Object.class, null);
    
    /**
     * Holds declared type names rather than constants, because the validator tests the raw
     * declared string against it. The set is unmodifiable.
     */
    public static final Set<String> COMPLEX_DATA_TYPES_NAMES;
    
    static {
        final Set<String> complexDataTypesNames = new HashSet<>();
        complexDataTypesNames.add(OBJECT.getName());
        complexDataTypesNames.add(SPECIFIED_CLASS.getName());
        complexDataTypesNames.add(EXTERNAL_CLASS.getName());
        COMPLEX_DATA_TYPES_NAMES = Collections.unmodifiableSet(complexDataTypesNames);
    }
    
    /**
     * The name as written in a function's argument definitions. For every constant here it equals
     * the constant's own name.
     */
    private final String name;

    /**
     * Use the prefferedClazz of {@link io.oblevik.runtime.engine.core.type.Type#convert(Object)} result.
     */
    private final Class<?> preferredClazz;
    
    /**
     * Use the type of {@link io.oblevik.runtime.engine.core.type.Type#convert(Object)} result.
     */
    private final Type<?> type;

    /**
     * Exact, case-sensitive match, so "integer" or null throws
     * InvalidFunctionArgumentDataTypeException.
     */
    public static FunctionArgumentDataType of(String name) {
        return Stream.of(FunctionArgumentDataType.values())
                        .filter(value -> value.getName().equals(name))
                        .findFirst()
                        .orElseThrow(() -> new InvalidFunctionArgumentDataTypeException(String.format("Invalid function argument data type name passed: %s.", name)));
    }

}
