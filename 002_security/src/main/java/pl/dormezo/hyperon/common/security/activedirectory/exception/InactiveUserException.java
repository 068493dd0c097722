/*
 * Spring Security authentication failure that only carries a message, raised for accounts whose
 * status blocks sign-in.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class InactiveUserException extends AuthenticationException {

  public InactiveUserException(String message) {
    super(message);
  }

}
