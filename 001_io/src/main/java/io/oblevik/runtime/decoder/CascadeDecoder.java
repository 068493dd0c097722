/*
 * Decodes cell text that refers to another parameter, function, flow or util function by running
 * that reference through the engine and converting the result to the requested type; any other
 * text goes to the standard decoding. FunctionCascadeParser or ParamCascadeParser splits the
 * reference into a request that names the target, optional arguments and an optional output
 * selector. Function, flow and util calls first resolve their arguments (literals as is, ctx:
 * paths looked up in an OblevikContext), then call the target and pick one output by name or
 * index. The public cascade* methods expose the same paths for calls made at run time; some of
 * them return raw objects instead of typed holders.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.builtin.executor.UtilFunctionExecutor;
import io.oblevik.runtime.builtin.executor.UtilFunctionExecutorImpl;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.decoder.StandardDecoder;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.ObjectValueHolder;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CascadeDecoder extends StandardDecoder {

    /**
     * Shared converter used by convert to build typed holders.
     */
    private final TypeConverter converter = TypeConverter.getInstance();

    private final FunctionCascadeParser functionParser = new FunctionCascadeParser();
    private final ParamCascadeParser paramParser = new ParamCascadeParser();
    private final ValueExtractor extractor = new ValueExtractor();
    /**
     * Single shared executor that runs util functions; those calls bypass the engine.
     */
    private final UtilFunctionExecutor utilFunctionExecutor = UtilFunctionExecutorImpl.INSTANCE;

    /**
     * Engine that resolves parameter values and runs functions and flows; every cascade path
     * dereferences it.
     */
    private final OblevikEngine engine;

    public CascadeDecoder(OblevikEngine engine) {
        this.engine = engine;
    }

    /**
     * Checks run in a fixed order and the first match wins. substring(3) drops the first three
     * characters of the trimmed text, so the code assumes each kind marker takes exactly three
     * characters.
     */
    @Override
    public ValueHolder decode(String text, Type<?> type, ParamContext ctx) {
        if (io.oblevik.runtime.model.Type.isPossiblyCascadeExpression(text)) {
            // Trimming happens only after the loose pre-check, so surrounding spaces do not hide
            // the kind marker from the exact checks below.
            text = text.trim();
            if (io.oblevik.runtime.model.Type.isFunction(text)) {
                String ref = text.substring(3);
                return cascadeToFunction(ref, type, ctx);
            } else if (io.oblevik.runtime.model.Type.isFlow(text)) {
				String ref = text.substring(3);
				// Unlike the other kinds, a flow result is wrapped as is in an ObjectValueHolder
				// and is not converted to the target type.
				return new ObjectValueHolder(cascadeToFlow(ref, ctx));
			} else if (io.oblevik.runtime.model.Type.isParameter(text)) {
                String ref = text.substring(3);
                return cascadeToParameter(ref, type, ctx);
            } else if (io.oblevik.runtime.model.Type.isUtilFunction(text)) {
                String ref = text.substring(3);
                // The cast throws ClassCastException when the context is not a OblevikContext.
                return cascadeToUtilFunction(ref, type, (OblevikContext) ctx);
            }
        }
        // Text that fails the pre-check or matches no kind is decoded as a plain value by
        // StandardDecoder.
        return super.decode(text, type, ctx);
    }

    // ### PUBLIC METHODS FOR JIT CASCADE CALLS

    public Object cascadeCall(String functionCode, ParamContext ctx) {
        // Returns the raw call result after output selection, with no type conversion.
        return cascadeToFunction(functionCode, ctx);
    }

	/**
	 * Returns the flow's whole result, or a single entry of it when the reference has a [name]
	 * selector.
	 */
	public Object cascadeFlowCall(String flowCode, ParamContext ctx) {
		return cascadeToFlow(flowCode, ctx);
	}

    /**
     * The cast throws ClassCastException when the context is not an OblevikContext.
     */
    public Object cascadeUtilCall(String functionCode, ParamContext ctx) {
        return cascadeToUtilFunction(functionCode, (OblevikContext) ctx);
    }

    /**
     * Compound results such as rows, lists or arrays are returned unchanged, because converting
     * them would collapse them into a single scalar holder; scalars are converted to the given
     * type.
     */
    public Object cascadeCall(String functionCode, Type<?> type, ParamContext ctx) {
        Object obj = cascadeCall(functionCode, ctx);
        if (isCompoundType(obj)) {
            return obj;
        }
        return convert(obj, type);
    }

    /**
     * Returns a single converted holder from the referenced parameter.
     */
    public ValueHolder cascadeGet(String parameterCode, Type<?> type, ParamContext ctx) {
        return cascadeToParameter(parameterCode, type, ctx);
    }

    /**
     * Returns the selected holder unconverted, or null when the engine finds no value for the
     * parameter.
     */
    public ValueHolder cascadeGetHolder(String parameterCode, ParamContext ctx) {
        return cascadeToParameter(parameterCode, ctx);
    }

    /**
     * Returns one holder per row, or an empty array when the parameter has no value.
     */
    public ValueHolder[] cascadeGet(String parameterCode, ParamContext ctx) {
        return cascadeToParameter(ctx, parameterCode);
    }

    /**
     * Returns null, not an empty array, when the parameter is missing or has no rows.
     */
    public MultiValue[] cascadeGetMultiValues(String parameterCode, ParamContext ctx) {
        ParamCascadeRequest request = paramParser.parse(parameterCode);
        ParamValue pv = engine.get(request.getParamCode(), ctx);
        if (pv == null || pv.isEmpty()) {
            return null;
        }
        // Each row is wrapped in a new MultiValue holding only the selected output. Without a
        // selector outputIndex stays 0, so "P" takes each row's first output.
        return pv.rows().stream().map(mv -> new MultiValue(
                request.getOutputCode() != null ?
                        mv.getHolder(request.getOutputCode()) :
                        mv.getHolder(request.getOutputIndex()))).toArray(MultiValue[]::new);
    }

    // ### JIT CASCADE CALL

    private ValueHolder cascadeToParameter(String parameterCode, Type<?> type, ParamContext ctx) {
        // A null holder from the lookup is still handed to the converter.
        ValueHolder holder = cascadeToParameter(parameterCode, ctx);
        return convert(holder, type);
    }

    /**
     * Returns the selected output of the engine's value for the parameter, or null when that value
     * is null.
     */
    private ValueHolder cascadeToParameter(String parameterCode, ParamContext ctx) {
        ParamCascadeRequest request = paramParser.parse(parameterCode);
        ParamValue pv = engine.get(request.getParamCode(), ctx);
        if (pv == null) {
            return null;
        }
        ValueHolder value;
        // The code selector wins when present. Otherwise the index is used, which is 0 for a plain
        // "P" with no brackets.
        if (request.getOutputCode() != null) {
            value = pv.getHolder(request.getOutputCode());
        } else {
            value = pv.getHolder(request.getOutputIndex());
        }
        return value;
    }

    /**
     * Differs from the single-holder overload only in argument order; it collects the selected
     * output from every row.
     */
    private ValueHolder[] cascadeToParameter(ParamContext ctx, String parameterCode) {
        ParamCascadeRequest request = paramParser.parse(parameterCode);
        ParamValue pv = engine.get(request.getParamCode(), ctx);
        if (pv == null) {
            return new ValueHolder[0];
        }
        return extractHolders(request, pv);
    }

    private ValueHolder[] extractHolders(ParamCascadeRequest request, ParamValue pv) {
        if (request.getOutputCode() != null) {
            return extractByCode(request, pv);
        } else {
            return extractByIndex(request, pv);
        }
    }

    private ValueHolder[] extractByIndex(ParamCascadeRequest request, ParamValue pv) {
        return pv.stream().map(value -> {
            return value.getHolder(request.getOutputIndex());
        }).toArray(ValueHolder[]::new);
    }

    private ValueHolder[] extractByCode(ParamCascadeRequest request, ParamValue pv) {
        // An empty value selected by name yields a one-slot array holding null, so callers still
        // see one result. extractByIndex has no such guard.
        if (pv.isEmpty()) {
            return new ValueHolder[] {null};
        }
        return pv.stream().map(mv -> {
            return mv.getHolder(request.getOutputCode());
        }).toArray(ValueHolder[]::new);
    }

    private ValueHolder cascadeToFunction(String functionCode, Type<?> type, ParamContext ctx) {
        Object result = cascadeToFunction(functionCode, ctx);
        return convert(result, type);
    }

    /**
     * Parses the reference, resolves the arguments, calls the engine, then selects an output. For
     * example "f(1;2)[total]" calls f with "1" and "2" and returns the "total" part of the result.
     */
    private Object cascadeToFunction(String functionCode, ParamContext ctx) {
        FunctionCascadeRequest request = functionParser.parse(functionCode);
        Object[] args = resolveArgs(request.getArgs(), ctx);
        Object result = engine.call(request.getFunctionCode(), ctx, args);
        // setOutput fills only one of the two selectors, so at most one extraction runs; with no
        // selector the full result is returned.
        if (request.getOutputCode() != null) {
            result = extractor.extract(result, request.getOutputCode());
        } else if (request.getOutputIndex() != null) {
            result = extractor.extract(result, request.getOutputIndex().intValue());
        }
        return result;
    }

	/**
	 * Follows the same parse and argument steps as a function call, but runs the target as a flow.
	 */
	private Object cascadeToFlow(String flowCode, ParamContext ctx) {
		FunctionCascadeRequest request = functionParser.parse(flowCode);
		Object[] args = resolveArgs(request.getArgs(), ctx);
		// Engine flows must return FlowResult; any other result, including null, ends in
		// OblevikRuntimeException.
		Object result = engine.flow(request.getFunctionCode(), ctx, args);
        if (result instanceof FlowResult fr) {
			if (request.getOutputCode() != null) {
				// With a [name] selector, the entry under that name in the flow's result is
				// returned. An integer selector sets outputIndex instead, so the whole result is
				// returned.
				return fr.getResult().get(request.getOutputCode());
			} else {
				return fr.getResult();
			}
        } else {
			throw new OblevikRuntimeException("Unknown flow result " + result);
		}
    }

    /**
     * Returns the util function's raw result with no type conversion.
     */
    private Object cascadeToUtilFunction(String functionCode, OblevikContext ctx) {
        FunctionCascadeRequest request = functionParser.parse(functionCode);
        Object[] args = resolveArgs(request.getArgs(), ctx);
        return utilFunctionExecutor.execute(request.getFunctionCode(), ctx, args);
    }

    /**
     * Same as the untyped overload, but the result is converted to the requested type.
     */
    private ValueHolder cascadeToUtilFunction(String functionCode, Type<?> type, OblevikContext ctx) {
        FunctionCascadeRequest request = functionParser.parse(functionCode);
        Object[] args = resolveArgs(request.getArgs(), ctx);
        Object object = utilFunctionExecutor.execute(request.getFunctionCode(), ctx, args);
        return convert(object, type);
    }

    /**
     * These types count as compound; cascadeCall returns them without conversion.
     */
    private boolean isCompoundType(Object obj) {
        return (obj instanceof ParamValue || obj instanceof RhinoParamValue
                || obj instanceof MultiValue || obj instanceof RhinoMultiValue
                || obj instanceof Collection || obj instanceof Object[]);
    }

    private Object[] resolveArgs(CascadeArg[] args, ParamContext ctx) {
        // With no arguments, null rather than an empty array reaches the engine or executor.
        if (args == null || args.length == 0) {
            return null;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = resolveCascadeArg(args[i], ctx);
        }
        return resolved;
    }

    /**
     * Literal arguments pass through as strings; context arguments are looked up; REF and any
     * other kind end in OblevikRuntimeException.
     */
    private Object resolveCascadeArg(CascadeArg arg, ParamContext ctx) {
        CascadeArgType type = arg.getType();
        if (type == CascadeArgType.LITERAL) {
            return arg.getValue();
        }
        if (type == CascadeArgType.CONTEXT) {
            return resolveContextArg(ctx, arg.getValue());
        }
        throw new OblevikRuntimeException("Cascade call with " + type + " is not supported");
    }

    /**
     * The path is the text after "ctx:", for example "ctx:user.id" looks up "user.id".
     */
    private Object resolveContextArg(ParamContext ctx, String path) {
        if (ctx instanceof OblevikContext) {
            return ((OblevikContext) ctx).get(path);
        }
        // Context path arguments need a OblevikContext; any other ParamContext fails here.
        throw new OblevikRuntimeException("Using cascade function with context args is allowed only with MppContext");
    }

    private ValueHolder convert(Object obj, Type<?> type) {
        // Types are matched by the class of the Type object, compared against the class of each
        // type the context provides, not by equals.
        Class<?> clazz = type.getClass();
        if (clazz == OblevikContext.getStringType().getClass()) {
            return converter.toStringHolder(obj);
        }
        if (clazz == OblevikContext.getNumberType().getClass()) {
            return converter.toNumberHolder(obj);
        }
        if (clazz == OblevikContext.getIntegerType().getClass()) {
            return converter.toIntegerHolder(obj);
        }
        if (clazz == OblevikContext.getBooleanType().getClass()) {
            return converter.toBooleanHolder(obj);
        }
        if (clazz == OblevikContext.getDateType().getClass()) {
            return converter.toDateHolder(obj);
        }
        if (clazz == OblevikContext.getDatetimeType().getClass()) {
            return converter.toDatetimeHolder(obj);
        }
        // Types with no matching converter are logged and decoded as strings.
        log.warn("conversion not supported for type: {}", type);
        return converter.toStringHolder(obj);
    }

}
