/*
 * Decodes parameter cell text that refers to other rules. Text starting with "$f " is parsed as a
 * function call: its arguments are resolved, the function is run through the engine, the result is
 * optionally narrowed to one output and then converted to the requested type. Text starting with
 * "$p " reads another parameter through the engine and picks one holder by output code or by
 * index. Any other text is handled by the standard decoder. The public cascadeCall and cascadeGet
 * methods reuse the same private paths, and conversion picks a TypeConverter method by matching
 * the requested type's class.
 */
package pl.dormezo.hyperon.runtime.decoder;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.decoder.StandardDecoder;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.hyperon.runtime.rhino.value.RhinoMultiValue;
import pl.dormezo.hyperon.runtime.rhino.value.RhinoParamValue;

/**
 * Decoder for parameter's value expressions like: <strong>$f f:code,output:uid,args...</strong> or <strong>$p p:code,column:uid</strong>.
 */
public class CascadeDecoder extends StandardDecoder {

	private static final Logger log = LoggerFactory.getLogger(CascadeDecoder.class);

	private final TypeConverter converter = TypeConverter.getInstance();

	private final FunctionCascadeParser functionParser = new FunctionCascadeParser();

	private final ParamCascadeParser paramParser = new ParamCascadeParser();

	private final ValueExtractor extractor = new ValueExtractor();

	private final HyperonEngine engine;

	public CascadeDecoder(HyperonEngine engine) {
		this.engine = engine;
	}

	@Override
	public ValueHolder decode(String text, Type<?> type, ParamContext ctx) {
		// The length test runs before trimming. Text of three characters or fewer can never hold a
		// prefix plus a reference, so it goes to standard decoding.
		if (text != null && text.length() > 3) {
			if (text.indexOf('$') >= 0) {
				// Trimming happens only once a '$' is seen, so surrounding spaces do not stop
				// detection: "  $p rate" becomes "$p rate" and the reference is "rate".
				text = text.trim();
				if (text.startsWith("$f ")) {
					String ref = text.substring(3);
					return cascadeToFunction(ref, type, ctx);
				} else if (text.startsWith("$p ")) {
					String ref = text.substring(3);
					return cascadeToParameter(ref, type, ctx);
				}
			}
		}

		// Reached for null or short text, text without '$', and '$' text without a "$f " or "$p "
		// prefix.
		return super.decode(text, type, ctx);
	}

	/**
	 * Invoke cascade call. Find registered function by functionCode and invoke it with given context. Perform extraction
	 * of value if "outputCode" or "outputIndex" is configured.
	 *
	 * @see FunctionCascadeParser
	 */
	public Object cascadeCall(String functionCode, ParamContext ctx) {
		return cascadeToFunction(functionCode, ctx);
	}

	/**
	 * Invoke cascade call with type conversion. See {@link CascadeDecoder#cascadeCall(String, ParamContext)}.
	 *
	 * @param type result type to which value will be casted
	 */
	public Object cascadeCall(String functionCode, Type<?> type, ParamContext ctx) {
		Object obj = cascadeCall(functionCode, ctx);
		// Multi-row or collection results (ParamValue, MultiValue, their Rhino wrappers,
		// collections and arrays) are returned as they are and are not forced into a single typed
		// holder.
		if (isCompoundType(obj)) {
			return obj;
		}
		return convert(obj, type);
	}

	/**
	 * Invoke cascade parameter. Find parameter by parameterCode and extract a single value converted to given type.
	 *
	 * @see ParamCascadeParser
	 * @see ValueHolder
	 */
	public ValueHolder cascadeGet(String parameterCode, Type<?> type, ParamContext ctx) {
		return cascadeToParameter(parameterCode, type, ctx);
	}

	/**
	 * Extract multiple values
	 */
	public ValueHolder[] cascadeGet(String parameterCode, ParamContext ctx) {
		return cascadeToParameter(ctx, parameterCode);
	}

	public MultiValue[] cascadeGetMultiValues(String parameterCode, ParamContext ctx) {
		ParamCascadeRequest request = paramParser.parse(parameterCode);
		ParamValue pv = engine.get(request.getParamCode(), ctx);
		// Returns null both when the parameter is missing and when it has no rows, whereas
		// cascadeGet returns an empty array for a missing parameter.
		if ( pv == null || pv.isEmpty() ) {
			return null;
		}

		// Builds one MultiValue per row, each wrapping the holder chosen by output code when one
		// was parsed and by output index otherwise.
		return pv.rows()
				 .stream()
				 .map(mv -> new MultiValue(
						 request.getOutputCode() != null
								 ? mv.getHolder(request.getOutputCode())
								 : mv.getHolder(request.getOutputIndex())))
				 .toArray(MultiValue[]::new);
	}

	private ValueHolder cascadeToParameter(String parameterCode, Type<?> type, ParamContext ctx) {
		ValueHolder holder = cascadeToParameter(parameterCode, ctx);
		return convert(holder, type);
	}

	private ValueHolder cascadeToParameter(String parameterCode, ParamContext ctx) {
		ParamCascadeRequest request = paramParser.parse(parameterCode);
		ParamValue pv = engine.get(request.getParamCode(), ctx);
		// A missing parameter gives null here, and the typed overload still passes that null to
		// convert.
		if (pv == null) {
			return null;
		}
		ValueHolder value;
		// The output code takes precedence over the output index when both are present.
		if (request.getOutputCode() != null) {
			value = pv.getHolder(request.getOutputCode());
		} else {
			value = pv.getHolder(request.getOutputIndex());
		}
		return value;
	}

	private ValueHolder[] cascadeToParameter(ParamContext ctx, String parameterCode) {
		ParamCascadeRequest request = paramParser.parse(parameterCode);
		ParamValue pv = engine.get(request.getParamCode(), ctx);
		if (pv == null) {
			// A missing parameter yields an empty array, while a present but empty value read by
			// code yields an array holding one null.
			return new ValueHolder[0];
		}
		return extractHolders(request, pv);
	}

	private ValueHolder[] extractHolders(ParamCascadeRequest request, ParamValue pv) {
		if ( request.getOutputCode() != null ) {
			return extractByCode(request, pv);
		} else {
			return extractByIndex(request, pv);
		}
	}

	private ValueHolder[] extractByIndex(ParamCascadeRequest request, ParamValue pv) {
		// Takes the same column index from every row, so the array has one holder per row.
		return pv.stream().map(value -> value.getHolder(request.getOutputIndex()))
				 .toArray(ValueHolder[]::new);
	}

	private ValueHolder[] extractByCode(ParamCascadeRequest request, ParamValue pv) {
		if ( pv.isEmpty() ) {
			// With no rows, the result is a one-element array containing null rather than an empty
			// array.
			return new ValueHolder[] {null};
		}

		return pv.stream()
				 .map(mv -> mv.getHolder(request.getOutputCode()))
				 .toArray(ValueHolder[]::new);
	}

	private ValueHolder cascadeToFunction(String functionCode, Type<?> type, ParamContext ctx) {
		Object obj = cascadeToFunction(functionCode, ctx);
		return convert(obj, type);
	}


	@SuppressWarnings("unchecked")
	private Object cascadeToFunction(String functionCode, ParamContext ctx) {
		FunctionCascadeRequest request = functionParser.parse(functionCode);

		// Arguments are resolved before the call, and null is passed to the engine when the
		// reference has none.
		Object[] args = resolveArgs(request.getArgs(), ctx);

		Object result = engine.call(request.getFunctionCode(), ctx, args);
		// Narrowing by code is checked first and by index only when there is no code; with
		// neither, the whole call result is returned.
		if (request.getOutputCode() != null) {
			result = extractor.extract(result, request.getOutputCode());
		} else if (request.getOutputIndex() != null) {
			result = extractor.extract(result, request.getOutputIndex().intValue());
		}

		return result;
	}

	/**
	 * Used only by the typed cascadeCall to decide whether to skip scalar conversion.
	 */
	private boolean isCompoundType(Object obj) {
		return obj instanceof ParamValue
			   || obj instanceof RhinoParamValue
			   || obj instanceof MultiValue
			   || obj instanceof RhinoMultiValue
			   || obj instanceof Collection
			   || obj instanceof Object[];
	}

	private Object[] resolveArgs(CascadeArg[] args, ParamContext ctx) {
		// A missing or empty argument list gives null, not an empty array.
		if (args == null || args.length == 0) {
			return null;
		}

		Object[] resolved = new Object[args.length];

		for (int i = 0; i < args.length; i++) {
			resolved[i] = resolveCascadeArg(args[i], ctx);
		}

		return resolved;
	}

	private Object resolveCascadeArg(CascadeArg arg, ParamContext ctx) {
		CascadeArgType type = arg.getType();

		// Only LITERAL and CONTEXT arguments are handled, and any other argument type throws.
		if (type == CascadeArgType.LITERAL) {
			return arg.getValue();
		} else if (type == CascadeArgType.CONTEXT) {
			return resolveContextArg(ctx, arg.getValue());
		}

		throw new HyperonRuntimeException("Cascade call with " + type + " is not supported");
	}

	private Object resolveContextArg(ParamContext ctx, String path) {
		// Path lookup is done through HyperonContext.get, so any other ParamContext implementation
		// throws.
		if (ctx instanceof HyperonContext) {
			return ((HyperonContext) ctx).get(path);
		} else {
			throw new HyperonRuntimeException("Using cascade function with context args is allowed only with MppContext");
		}
	}

	/** Convert object of unknown type to desired type given as parameter */
	private ValueHolder convert(Object obj, Type<?> type) {
		// Compares the classes of Type instances rather than the instances themselves, and the
		// first match in this order wins.
		Class<?> clazz = type.getClass();
		if (clazz == HyperonContext.getStringType().getClass()) {
			return converter.toStringHolder(obj);
		}
		if (clazz == HyperonContext.getNumberType().getClass()) {
			return converter.toNumberHolder(obj);
		}
		if (clazz == HyperonContext.getIntegerType().getClass()) {
			return converter.toIntegerHolder(obj);
		}
		if (clazz == HyperonContext.getBooleanType().getClass()) {
			return converter.toBooleanHolder(obj);
		}
		if (clazz == HyperonContext.getDateType().getClass()) {
			return converter.toDateHolder(obj);
		}
		if (clazz == HyperonContext.getDatetimeType().getClass()) {
			return converter.toDatetimeHolder(obj);
		}

		// Any unrecognised type logs a warning and falls back to a string holder.
		log.warn("conversion not supported for type: {}", type);
		return converter.toStringHolder(obj);
	}
}
