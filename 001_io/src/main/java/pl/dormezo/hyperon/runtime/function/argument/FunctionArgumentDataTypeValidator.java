/*
 * Checks, and where possible converts, a function call's arguments before the call runs, as an
 * invocation interceptor. Only the model Function type is checked; any other function passes
 * through. Expected types come from the function's argument-to-type map in iteration order. The
 * argument count must match exactly, and each non-complex expected type is compared with the
 * argument's class. On a mismatch the argument is converted through the type's converter and
 * written back into the caller's args array. When conversion fails, an exception stops the
 * invocation.
 */
package pl.dormezo.hyperon.runtime.function.argument;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.type.Type;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.function.FunctionInvocationInterceptor;

/**
 * Validates argument types of function invocation
 */
public class FunctionArgumentDataTypeValidator implements FunctionInvocationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(FunctionArgumentDataTypeValidator.class);

    @Override
    public void execute(Function function, Object... args) {

        // A null function or any other Function implementation returns here with no checks.
        if (!(function instanceof pl.dormezo.hyperon.runtime.model.Function)) {
            return;
        }

        pl.dormezo.hyperon.runtime.model.Function mpFunction = (pl.dormezo.hyperon.runtime.model.Function) function;
        doExecute(mpFunction, args);
    }

    private void doExecute(pl.dormezo.hyperon.runtime.model.Function mpFunction, Object... args) throws InvalidFunctionArgumentDataTypeException {

        String functionName = mpFunction.getName();
        Map<String, String> expectedArgToType = mpFunction.getArgumentToType();
        // A function with no type definitions is let through with only a warning.
        if (expectedArgToType == null) {
            log.warn("Missing arguments types definition for function '{}'. Skipping validation.", mpFunction.getId());
            return;
        }

        Collection<String> values = expectedArgToType.values();
        // Positions follow the map's value order, so the i-th value is paired with args[i]. This
        // relies on the map iterating in argument order.
        String[] expectedTypes = values.toArray(new String[0]);

        log.info("Validating function '{}' arguments data types. Expected types: {}", functionName, expectedTypes);

        int actualArgsNumber = args.length;
        int expectedArgsNumber = expectedTypes.length;
        // Runs before the loop so that args[i] cannot go out of bounds. For example, two expected
        // types and three arguments throw here.
        validateArgsNumber(actualArgsNumber, expectedArgsNumber, functionName);

        for (int i = 0; i < expectedArgsNumber; i++) {
            validateArg(i, expectedTypes[i], args, functionName);
        }
    }

    private void validateArgsNumber(int actualArgsNumber, int expectedArgsNumber, String functionName) {
        if (actualArgsNumber != expectedArgsNumber) {
            String msg = String.format("Invalid arguments number. Expected: %s, Passed: %s for function '%s'", expectedArgsNumber, actualArgsNumber, functionName);
            throw new InvalidFunctionArgumentsNumberException(msg);
        }
    }

    private void validateArg(int idx, String expectedTypeName, Object[] args, String functionName) {

        // Resolved before the complex check, but the result is used only for concrete types.
        FunctionArgumentDataType expectedArgDataType = FunctionArgumentDataType.of(expectedTypeName);

        boolean isExpectedArgComplex = FunctionArgumentDataType.COMPLEX_DATA_TYPES_NAMES.contains(expectedTypeName);
        if (isExpectedArgComplex) {
            // complex types are not validated
            return;
        }

        validateConcreteArg(idx, expectedArgDataType, args, functionName);
    }

    private void validateConcreteArg(int idx, FunctionArgumentDataType expectedArgDataType, Object[] args, String functionName) {

        // A null argument is accepted for any type and left unchanged.
        Object currentArg = args[idx];
        if (currentArg == null) {
            return;
        }
        Class<?> actualClazz = currentArg.getClass();
        Class<?> preferredClazz = expectedArgDataType.getPreferredClazz();

        // Uses exact class equality, so a subclass of the preferred class still goes through
        // conversion.
        if (actualClazz.equals(preferredClazz)) {
            return;
        }

        log.warn("Passed argument of class: {} does not match expected type: {} on position {} for function '{}', trying to convert.",
                actualClazz.getName(), preferredClazz.getName(), idx, functionName);

        Type<?> type = expectedArgDataType.getType();
        Object object = tryConvert(type, currentArg, preferredClazz, idx, functionName);

        log.warn("Converting argument on position {} from type {} to type {} for function {} succeeded.",
                idx, actualClazz.getName(), preferredClazz.getName(), functionName);

        overwriteArg(idx, args, object);
    }

    private Object tryConvert(Type<?> type, Object arg, Class<?> preferredClazz, int idx, String functionName) {

        Object object;

        try {
            // Only IllegalArgumentException and HyperonRuntimeException are turned into the
            // data-type exception; other exceptions from the converter propagate as they are.
            object = type.convert(arg).getValue();
        } catch (IllegalArgumentException | HyperonRuntimeException e) {

            String msg = String.format("Invalid argument data type passed on position %s for function '%s'." +
                            " Passed: %s, Expected: %s",
                    idx, functionName, arg.getClass().getName(), preferredClazz.getName());

            throw new InvalidFunctionArgumentDataTypeException(msg);
        }
        return object;
    }

    private void overwriteArg(int idx, Object[] actualArgs, Object object) {
        // Writes into the varargs array itself. HyperonFunctionManager passes that same array on
        // to super.invokeFunction, so the function receives the converted value.
        actualArgs[idx] = object;
    }
}
