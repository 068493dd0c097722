/*
 * A flow-typed function whose body text is converted into a Flow both in the constructor and on
 * every withBody call, so body and flow stay in step. The region version is left at 0. Its digest
 * is a SHA-1 over code, type and body, so changing the body changes the digest.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.flow.Flow;
import io.oblevik.runtime.flow.dto.FlowRuntimeConverter;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.Date;

import lombok.Getter;

public class FlowFunction extends Function
{

	@Getter
	private String body;

	@Getter
	private Flow flow;

	public FlowFunction(int id, int implId, String code, String body, Date lastupdate, FunctionLogLevel logLevel)
	{
		super(id, implId, code, "flow", lastupdate, logLevel);
		this.body = body;
		this.flow = FlowRuntimeConverter.convert(body);
	}

	public FlowFunction withBody(String body)
	{
		this.body = body;
		this.flow = FlowRuntimeConverter.convert(body);
		return this;
	}

	@Override
	public String getDigest()
	{
		return HashUtils.sha1(new String[] {getCode(), getType(), body});
	}

}
