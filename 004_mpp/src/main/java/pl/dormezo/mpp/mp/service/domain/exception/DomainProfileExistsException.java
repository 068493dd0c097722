/*
 * Unchecked Oblevik runtime error raised when the code of a new or renamed domain profile is
 * taken; it carries only the caller's message.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainProfileExistsException extends OblevikRuntimeException {

	public DomainProfileExistsException(String msg) {
		super(msg);
	}

}
