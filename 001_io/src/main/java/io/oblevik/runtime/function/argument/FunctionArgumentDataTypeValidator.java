/*
 * Interceptor that checks a model function's arguments against the type names it declares, before
 * the function runs. Declared types are paired with arguments by position, and the counts must
 * match exactly. Complex types and null arguments pass. An argument whose class differs from the
 * preferred class is converted through the engine type and written back into the shared argument
 * array, so the function receives the converted value. Failures surface as the count or data-type
 * exception.
 */
package io.oblevik.runtime.function.argument;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionInvocationInterceptor;

import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FunctionArgumentDataTypeValidator implements FunctionInvocationInterceptor {

    @Override
    public void execute(Function function, Object... args) {
        // Other Function implementations carry no declared argument types, so they pass unchecked.
        if(!(function instanceof io.oblevik.runtime.model.Function mpFunction)) {
            //we have only mpf types defined
            return;
        }
        doExecute(mpFunction, args);
    }

    private void doExecute(io.oblevik.runtime.model.Function mpFunction, Object... args)
                    throws InvalidFunctionArgumentDataTypeException{
        String functionName = mpFunction.getName();
        Map<String, String> expectedArgToType = mpFunction.getArgumentToType();
        if(expectedArgToType == null) {
            log.warn("Missing arguments types definition for function '{}'. Skipping validation.", mpFunction.getId());
            return;
        }
        Collection<String> values = expectedArgToType.values();
        // Argument i is checked against the i-th value in the map's iteration order, so that order
        // must follow the argument order.
        String[] expectedTypes = values.toArray(new String[0]);
        log.info("Validating function '{}' arguments data types. Expected types: {}", functionName, expectedTypes);
        int actualArgsNumber = args.length;
        int expectedArgsNumber = expectedTypes.length;
        // Checked before the loop so that indexing args by expected position stays in range. For
        // example, two declared types and three arguments throw here.
        validateArgsNumber(actualArgsNumber, expectedArgsNumber, functionName);
        for(int i = 0; i < expectedArgsNumber; i++) {
            validateArg(i, expectedTypes[i], args, functionName);
        }
    }

    private void validateArgsNumber(int actualArgsNumber, int expectedArgsNumber, String functionName) {
        if(actualArgsNumber != expectedArgsNumber) {
            throw new InvalidFunctionArgumentsNumberException(
                            String.format("Invalid arguments number. Expected: %s, Passed: %s for function '%s'", expectedArgsNumber, actualArgsNumber, functionName));
        }
    }

    private void validateArg(int idx, String expectedTypeName, Object[] args, String functionName) {
        // Resolved before the complex check, so an unknown declared name throws instead of being
        // skipped.
        FunctionArgumentDataType expectedArgDataType = FunctionArgumentDataType.of(expectedTypeName);
        boolean isExpectedArgComplex = FunctionArgumentDataType.COMPLEX_DATA_TYPES_NAMES.contains(expectedTypeName);
        if(isExpectedArgComplex) return;
        validateConcreteArg(idx, expectedArgDataType, args, functionName);
    }

    private void validateConcreteArg(int idx, FunctionArgumentDataType expectedArgDataType, Object[] args, String functionName) {
        // A null argument has no class to check, so it passes as it is.
        Object currentArg = args[idx];
        if (currentArg == null) {
            return;
        }
        Class<?> actualClazz = currentArg.getClass();
        Class<?> preferredClazz = expectedArgDataType.getPreferredClazz();
        // Exact class equality, not assignability. A java.sql.Timestamp passed for DATE, or a Long
        // for INTEGER, therefore goes through conversion.
        if(actualClazz.equals(preferredClazz)) {
            //it passed, the argument is correctly passed
            return;
        }
        //class differs from the expected one, conversion needed
        log.warn("Passed argument of class: {} does not match expected type: {} on position {} for function '{}', trying to convert.",
                        actualClazz.getName(), preferredClazz.getName(), idx, functionName);
        // Returns the converted value or throws, so the success log below is reached only after a
        // conversion worked.
        Object object = tryConvert(expectedArgDataType.getType(), currentArg, preferredClazz, idx, functionName);
        log.warn("Converting argument on position {} from type {} to type {} for function {} succeeded.",
                        idx, actualClazz.getName(), preferredClazz.getName(), functionName);
        // The array is the one FunctionManager forwards to the function, so the converted value
        // replaces the original for the call.
        overwriteArg(idx, args, object);
    }

    private Object tryConvert(Type<?> type, Object arg, Class<?> preferredClazz, int idx, String functionName) {
        try {
            // Only IllegalArgumentException and OblevikRuntimeException are reported as a type
            // error; other exceptions propagate unchanged.
            return type.convert(arg).getValue();
        } catch (IllegalArgumentException | OblevikRuntimeException e) {
            throw new InvalidFunctionArgumentDataTypeException(String.format(
                            "Invalid argument data type passed on position %s for function '%s'. Passed: %s, Expected: %s",
                            idx, functionName, arg.getClass().getName(), preferredClazz.getName()));
        }
    }

    private void overwriteArg(int idx, Object[] actualArgs, Object object) {
        actualArgs[idx] = object;
    }


}
