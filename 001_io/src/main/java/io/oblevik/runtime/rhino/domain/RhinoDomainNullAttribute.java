/*
 * Overrides each value reader so an attribute that is missing reads as null, while the primitive
 * readers give false and 0. Passing null to the parent constructor leaves no wrapped attribute and
 * makes notnull swap in the shared empty context. value(ctx) is not overridden, but it calls the
 * overridden getParamValue(ctx), so it also returns null.
 */
package io.oblevik.runtime.rhino.domain;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Returned when attribute was not set at all (neither as static nor as dynamic attribute).
 */
public class RhinoDomainNullAttribute extends RhinoDomainAttribute {
	
	public RhinoDomainNullAttribute() {
		// With no attribute, the inherited getDigest returns null and toString prints
		// "RhinoDomainAttribute[]".
		super(null, null);		
	}

	@Override
	public boolean getBoolean() {
		return false;
	}

	@Override
	public boolean getBoolean(OblevikContext ctx) {
		return false;
	}

	@Override
	public Date getDate() {
		return null;
	}

	@Override
	public Date getDate(OblevikContext ctx) {
		return null;
	}

	@Override
	public BigDecimal getDecimal() {
		return null;
	}

	@Override
	public BigDecimal getDecimal(OblevikContext ctx) {
		return null;
	}

	@Override
	public Integer getInteger() {
		return null;
	}

	@Override
	public Integer getInteger(OblevikContext ctx) {
		return null;
	}

	@Override
	public double getNumber() {
		// A primitive cannot be null, so a missing number reads as zero.
		return 0d;
	}

	@Override
	public double getNumber(OblevikContext ctx) {
		return 0d;
	}

	@Override
	public ParamValue getParamValue() {
		// Returns null rather than the parent's empty ParamValue, so a missing attribute differs
		// from one with no attribute object.
		return null;
	}

	@Override
	public ParamValue getParamValue(OblevikContext ctx) {
		return null;
	}

	@Override
	public String getString() {
		return null;
	}

	@Override
	public String getString(OblevikContext ctx) {
		return null;
	}

	@Override
	public RhinoParamValue getValue() {
		return null;
	}

	@Override
	public RhinoParamValue getValue(OblevikContext ctx) {
		// Returns null, unlike the parent, which gives the shared empty Rhino value.
		return null;
	}
}
