/*
 * Normalises assorted value types into a ParamValue. It peels off Rhino wrappers and lifts single
 * holders into a MultiValue, which ParamValueImpl then wraps.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

/**
 * Wrap object into {@link ParamValue}.
 * Object can be any object or one of {@link ParamValue}, {@link RhinoParamValue}, {@link MultiValue}, {@link RhinoMultiValue}, {@link ValueHolder}
 */
public class ParamValueWrapper
{
	private ParamValueWrapper()
	{
		// Throwing also blocks reflective instantiation of this class, which offers only static
		// methods.
		throw new UnsupportedOperationException();
	}


	/**
	 * Wrap value of unknown type into ParamValue
	 */
	public static ParamValue wrap(Object value)
	{
		// The branches are tested in order, so an object that is both a ParamValue and a
		// ValueHolder is returned unchanged; null matches no instanceof test and ends up inside an
		// ObjectValueHolder.
		if (value instanceof ParamValue)
			return (ParamValue) value;

		else if (value instanceof RhinoParamValue)
			return toParamValue((RhinoParamValue) value);

		else if (value instanceof MultiValue)
			return toParamValue((MultiValue) value);

		else if (value instanceof RhinoMultiValue)
			return toParamValue((RhinoMultiValue) value);

		else if (value instanceof ValueHolder)
			return toParamValue((ValueHolder) value);

		else
			return toParamValue(new ObjectValueHolder(value));
	}


	private static ParamValue toParamValue(RhinoParamValue rpv)
	{
		return rpv.unwrap();
	}

	private static ParamValue toParamValue(MultiValue mv)
	{
		return new ParamValueImpl(mv);
	}

	private static ParamValue toParamValue(RhinoMultiValue rmv)
	{
		// Passes raw() to the overload that matches its declared type.
		return toParamValue(rmv.raw());
	}

	private static ParamValue toParamValue(ValueHolder holder)
	{
		return toParamValue(new MultiValue(holder));
	}
}
