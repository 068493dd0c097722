/*
 * Wraps a DomainAttribute together with a default context so script code can read its value as a
 * string, number, decimal, integer, date, boolean or wrapped ParamValue. Each typed getter without
 * a context argument passes the context fixed at construction to its overload. Each typed overload
 * goes through value(ctx), which fetches the attribute's ParamValue and hands the holder's raw
 * value to the shared TypeConverter. A null attribute reads as an empty ParamValue instead of
 * failing.
 */
package io.oblevik.runtime.rhino.domain;

import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.rhino.value.RhinoEmptyValue;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.math.BigDecimal;
import java.util.Date;

public class RhinoDomainAttribute {
	/**
	 * Shared fallback used by notnull when the constructor gets a null context.
	 */
	private static final OblevikContext EMPTY_CTX = new OblevikContext();
	private static final EmptyParamValue EMPTY_PV = new EmptyParamValue();
	private static final RhinoEmptyValue EMPTY_RPV = new RhinoEmptyValue();
	private static final TypeConverter type = TypeConverter.getInstance();
	private final DomainAttribute attr;
	private final OblevikContext ctx;
	
	public RhinoDomainAttribute(DomainAttribute attr, OblevikContext ctx) {
		this.attr = attr;
		// The field is never null, so the no-argument getters always have a context to pass on.
		this.ctx = notnull(ctx);
	}

	public RhinoParamValue getValue(OblevikContext ctx) {
		ParamValue pv = getParamValue(ctx);
		// A null ParamValue becomes the shared empty Rhino value, so callers never receive null
		// from this method.
		return pv != null ? new RhinoParamValue(pv) : EMPTY_RPV;  
	}
	
	public RhinoParamValue getValue() {
		return getValue(ctx);
	}
	
	public String getString(OblevikContext ctx) {
        return type.getString(value(ctx));		
	}
	
	public String getString() {
		return getString(ctx);
	}
	
	public double getNumber(OblevikContext ctx) {
        return type.getNumber(value(ctx));		
	}
	
	public double getNumber() {
		return getNumber(ctx);
	}
	
	public BigDecimal getDecimal(OblevikContext ctx) {
        return type.getDecimal(value(ctx));		
	}
	
	public BigDecimal getDecimal() {
		return getDecimal(ctx);
	}
	
	public Integer getInteger(OblevikContext ctx) {
        return type.getInteger(value(ctx));		
	}
	
	public Integer getInteger() {
		return getInteger(ctx);
	}
	
	public Date getDate(OblevikContext ctx) {
        return type.getDate(value(ctx));		
	}
	
	public Date getDate() {
		return getDate(ctx);
	}	

	public boolean getBoolean(OblevikContext ctx) {
        return type.getBoolean(value(ctx));		
	}
	
	public boolean getBoolean() {
		return getBoolean(ctx);
	}
	
	/**
	 * Like getValue, this tolerates a null ParamValue from the attribute;
	 * it converts as null.
	 */
	public Object value(OblevikContext ctx) {
		ParamValue pv = getParamValue(ctx);
		// Either the ParamValue or its holder may be null; both cases yield null, which the
		// TypeConverter then receives.
		ValueHolder holder = pv != null ? pv.getHolder() : null;
		return holder != null ? holder.getValue() : null;
	}
	
	public ParamValue getParamValue(OblevikContext ctx) {
		// With no wrapped attribute the result is the shared EmptyParamValue, not null.
		return attr != null ? attr.getValue(ctx) : EMPTY_PV;
	}
	
	public ParamValue getParamValue() {
		return getParamValue(ctx);
	}

	public String getDigest() {
		return attr != null ? attr.getDigest() : null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(RhinoDomainAttribute.class.getSimpleName());
		sb.append('[');
		if(attr != null) {
			// Shows code and raw value, not the converted value; with no attribute the brackets
			// stay empty.
			sb.append(attr.getCode()).append('=').append(attr.getRawValue());
		}
		sb.append(']');
		return sb.toString(); 		
	}
	
	private OblevikContext notnull(OblevikContext ctx) {
		return ctx != null ? ctx :  EMPTY_CTX;
	}
	
}
