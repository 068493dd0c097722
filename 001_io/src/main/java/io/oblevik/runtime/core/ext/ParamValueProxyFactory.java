/*
 * Turns an arbitrary object into a ParamValueProxy by testing its runtime type and adapting it
 * step by step. Script-side values are unwrapped, single rows and row arrays become a
 * ParamValueImpl, and a lone holder becomes a one-holder row. Any other object that is not null
 * and not a blank string is wrapped as an ObjectValueHolder, while null and blank strings map to
 * one shared empty proxy.
 */
package io.oblevik.runtime.core.ext;

import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.model.ObjectValueHolder;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import org.apache.commons.lang3.StringUtils;

public class ParamValueProxyFactory {

	/**
	 * Returned for every null or blank input, so callers receive this same instance each time.
	 */
	private static final ParamValueProxy EMPTY_PROXY = new ParamValueProxy(new EmptyParamValue());

	private ParamValueProxyFactory() {
		// Throwing here blocks instantiation even through reflection, because the class offers
		// only static methods.
		throw new UnsupportedOperationException();
	}

	public static ParamValueProxy get(Object value) {
		// The proxy check must come before the ParamValue check, since a proxy is itself a
		// ParamValue; reversing them would wrap proxies inside new proxies.
		if (value instanceof ParamValueProxy) {
			return (ParamValueProxy) value;
		} else if (value instanceof ParamValue) {
			return new ParamValueProxy((ParamValue) value);
		} else if (value instanceof RhinoParamValue) {
			return toProxy((RhinoParamValue) value);
		} else if (value instanceof MultiValue) {
			return toProxy((MultiValue) value);
		} else if (value instanceof MultiValue[]) {
			return toProxy((MultiValue[]) value);
		} else if (value instanceof RhinoMultiValue) {
			return toProxy((RhinoMultiValue) value);
		} else if (value instanceof ValueHolder) {
			return toProxy((ValueHolder) value);
		} else {
			// For example, "  " returns EMPTY_PROXY, while 42 becomes an ObjectValueHolder, then a
			// MultiValue, then a ParamValueImpl, then a proxy.
			if (isNullOrBlank(value)) {
				return EMPTY_PROXY;
			} else {
				return toProxy(new ObjectValueHolder(value));
			}
		}
	}

	private static ParamValueProxy toProxy(ParamValue pv) {
		return new ParamValueProxy(pv);
	}

	private static ParamValueProxy toProxy(RhinoParamValue rpv) {
		return toProxy(rpv.unwrap());
	}

	private static ParamValueProxy toProxy(MultiValue mv) {
		return toProxy(new ParamValueImpl(mv));
	}

	private static ParamValueProxy toProxy(MultiValue[] mv) {
		return toProxy(new ParamValueImpl(mv));
	}

	private static ParamValueProxy toProxy(RhinoMultiValue rmv) {
		return toProxy(rmv.raw());
	}

	private static ParamValueProxy toProxy(ValueHolder holder) {
		return toProxy(new MultiValue(holder));
	}

	private static boolean isNullOrBlank(Object value) {
		if (value instanceof String) {
			return StringUtils.isBlank((String) value);
		} else {
			return null == value;
		}
	}
}
