/*
 * Adapts any object, null included, to the engine's value holder API by passing every typed
 * accessor to the shared TypeConverter singleton. The wrapped value is final, and each accessor
 * call converts it afresh with nothing cached.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;

public class ObjectValueHolder extends AbstractValueHolder
{
	private static final TypeConverter type = TypeConverter.getInstance();
	@Getter private final Object value;


	public ObjectValueHolder(Object value)
	{
		this.value = value;
	}


	@Override
	public boolean isComparable()
	{
		// A null value is an instance of nothing, so it reports not comparable.
		return value instanceof Comparable;
	}

	@Override
	public int intValue()
	{
		// The primitive accessors go through an intermediate holder from TypeConverter, whereas
		// getInteger and getLong call the converter directly.
		return type.toIntegerHolder(value).intValue();
	}

	@Override
	public long longValue()
	{
		return type.toIntegerHolder(value).longValue();
	}

	@Override
	public double doubleValue()
	{
		return type.toNumberHolder(value).doubleValue();
	}

	@Override
	public Integer getInteger()
	{
		return type.getInteger(value);
	}


	@Override
	public Long getLong()
	{
		return type.getLong(value);
	}

	@Override
	public Double getDouble()
	{
		return type.toNumberHolder(value).getDouble();
	}

	@Override
	public Boolean getBoolean()
	{
		return type.toBooleanHolder(value).getBoolean();
	}

	@Override
	public boolean booleanValue()
	{
		return type.getBoolean(value);
	}

	@Override
	public BigDecimal getBigDecimal()
	{
		return type.getDecimal(value);
	}

	@Override
	public Date getDate()
	{
		return type.getDate(value);
	}

	@Override
	public String getString()
	{
		return type.getString(value);
	}

}
