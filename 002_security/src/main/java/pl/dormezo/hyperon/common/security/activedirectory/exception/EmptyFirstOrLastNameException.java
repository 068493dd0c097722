/*
 * Unchecked AuthenticationException that SystemUserValidator throws when a user's first or last
 * name is blank.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class EmptyFirstOrLastNameException extends AuthenticationException {

  public EmptyFirstOrLastNameException(String message) {
    super(message);
  }

}
