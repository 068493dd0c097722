/*
 * A groovy-typed function that carries a comma-separated argument string, its trimmed array form,
 * a body, and a virtual name built from id, implId and name. The full constructors build the
 * virtual name first, then set the args (which rebuilds the array) and then the body. The
 * code-only constructor leaves args and body null and the array empty. The digest hashes code,
 * type and body.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.helper.StrUtil;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.Date;

import lombok.Getter;

public class GroovyFunction extends Function
{
	/**
	 * Shared empty array, so functions without arguments allocate nothing; callers must not write
	 * into argsArray.
	 */
	private static final String[] EMPTY_ARGS = new String[0];
	@Getter
	private String args;
	@Getter
	private String body;
	@Getter
	private String[] argsArray = EMPTY_ARGS;
	private String virtualName;


	public GroovyFunction(int id, int implId, String code, String args, String body, Date lastupdate, FunctionLogLevel logLevel)
	{
		super(id, implId, code, "groovy", lastupdate, logLevel);
		initialize(args, body);
	}

	public GroovyFunction(int id, int implId, String code, String args, String body)
	{
		super(id, implId, code, "groovy");
		initialize(args, body);
	}

	public GroovyFunction(String code)
	{
		super(0, 0, code, "groovy");
		virtualName = createVirtualName();
	}

	private void initialize(String args, String body)
	{
		virtualName = createVirtualName();
		withArgs(args);
		withBody(body);
	}

	public GroovyFunction withArgs(String args)
	{
		this.args = args;
		createArgsArray();
		return this;
	}

	public GroovyFunction withBody(String body)
	{
		this.body = body;
		return this;
	}

	private void createArgsArray()
	{
		if (StrUtil.isEmpty(args))
			argsArray = EMPTY_ARGS;

		else
		{
			// Each piece is trimmed in place, so spaces around the separators are dropped.
			argsArray = EngineUtil.split(args, ',');
			for (int i = 0; i < argsArray.length; i++)
				argsArray[i] = argsArray[i].trim();
		}
	}

	public String getVirtualName()
	{
		return virtualName;
	}

	private String createVirtualName()
	{
		// Requires a non-null name. Letters and digits are kept and any other character becomes
		// '_', so id 5, implId 2 and name "calc-price" give g_5_2_calc_price.
		StringBuilder sb = new StringBuilder(getName().length() + 30);
		sb.append("g_");
		sb.append(getId()).append('_');
		sb.append(getImplId()).append('_');
		String code = getName();
		for (int i = 0; i < code.length(); i++)
		{
			char c = code.charAt(i);
			sb.append(escape(c));
		}
		return sb.toString();
	}

	private char escape(char c)
	{
		return (Character.isLetter(c) || Character.isDigit(c)) ? c : '_';
	}


	@Override
	public String getDigest()
	{
		return HashUtils.sha1(new String[] {getCode(), getType(), body});
	}
}
