/*
 * Unchecked exception type declaring no fields, constructors or methods of its own.
 */
package io.oblevik.runtime.dao.exception;

public class EmptyResultDaoException extends RuntimeException {
    
}
