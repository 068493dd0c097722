/*
 * Runtime function model that extends the engine's Function with identity (id and implId), a last
 * update time, a region version, a log level and an argument-to-type map. Every constructor chains
 * down to the seven-argument one and fills the gaps with defaults: region version 0, the default
 * log level, a null update time and implId 0.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class Function extends io.oblevik.runtime.engine.core.function.Function implements Element
{
	@Getter
	private final int id;
	@Getter
	private final int implId;
	@Getter
	private final Date lastupdate;
	@Getter
	private final int regionVersionId;
	@Getter
	private final String code;
	@Getter
	private final FunctionLogLevel logLevel;
	@Getter
	@Setter
	private Map<String, String> argumentToType;

	public Function(int id, int implId, String name, String type, Date lastupdate, int rvid, FunctionLogLevel logLevel)
	{
		super(name, type);
		this.id = id;
		this.implId = implId;
		this.lastupdate = lastupdate;
		this.regionVersionId = rvid;
		// The code is the lowercased name, so "Calc" and "calc" share a code; a null name gives a
		// null code.
		this.code = name != null ? name.toLowerCase() : null;
		this.logLevel = logLevel;
	}

	public Function(int id, int implId, String name, String type, Date lastupdate, int rvid)
	{
		this(id, implId, name, type, lastupdate, rvid, FunctionLogLevel.getDefault());
	}

	public Function(int id, int implId, String name, String type, Date lastupdate)
	{
		this(id, implId, name, type, lastupdate, 0);
	}

	public Function(int id, int implId, String name, String type)
	{
		this(id, implId, name, type, null, 0);
	}

	public Function(int id, int implId, String name, String type, Date lastupdate, FunctionLogLevel logLevel)
	{
		this(id, implId, name, type, lastupdate, 0, logLevel);
	}

	public Function(int id, String name, String type, Date lastupdate)
	{
		this(id, 0, name, type, lastupdate);
	}

	public String getArgs()
	{
		// Base functions report no argument list; GroovyFunction replaces this with its own
		// getter.
		return null;
	}


	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "#" + id + "/" + implId + "[" + getName() + " " + lastupdate + "]";
	}
}
