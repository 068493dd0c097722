/*
 * Unchecked Oblevik runtime error raised when no domain profile was given to save or update; it
 * carries only the caller's message.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainProfileIsNullException extends OblevikRuntimeException {

	public DomainProfileIsNullException(String msg) {
		super(msg);
	}

}
