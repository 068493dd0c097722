/*
 * Unchecked Oblevik runtime error raised when a domain profile to delete or rename still has
 * elements; it carries only the caller's message.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UsedDomainProfileException extends OblevikRuntimeException {

	public UsedDomainProfileException(String msg) {
		super(msg);
	}

}
