/*
 * Signals a domain profile code conflict as an unchecked Oblevik runtime error that carries only
 * the caller's message.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainProfileCodeReservedException extends OblevikRuntimeException {

	private static final long serialVersionUID = 4160582951746208323L;

	public DomainProfileCodeReservedException(String msg){
		super(msg);
	}

}
