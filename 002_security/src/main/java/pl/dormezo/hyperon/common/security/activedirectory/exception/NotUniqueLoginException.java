/*
 * Unchecked AuthenticationException that SystemUserValidator throws when another user has the
 * login.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class NotUniqueLoginException extends AuthenticationException {

  public NotUniqueLoginException(String message) {
    super(message);
  }

}
