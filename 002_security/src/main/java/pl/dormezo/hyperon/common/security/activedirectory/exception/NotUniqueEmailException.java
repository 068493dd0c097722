/*
 * Unchecked AuthenticationException that SystemUserValidator throws when another user has the
 * e-mail.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class NotUniqueEmailException extends AuthenticationException {

  public NotUniqueEmailException(String message) {
    super(message);
  }

}
