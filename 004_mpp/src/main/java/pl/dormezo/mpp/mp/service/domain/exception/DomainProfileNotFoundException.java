/*
 * Unchecked Oblevik runtime error for a domain profile code with no match; its message embeds the
 * code and announces abort.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainProfileNotFoundException extends OblevikRuntimeException{


	private static final long serialVersionUID = -6203394551846970221L;

	public DomainProfileNotFoundException(String profileCode) {
		super(String.format("DomainProfile %s not found, aborting process", profileCode) );
	}
}
