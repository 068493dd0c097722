/*
 * Unchecked exception for a sort configuration problem; it keeps a text value apart from the
 * message and carries a SortConfigErrorcode so callers can branch on the category.
 */
package io.oblevik.runtime.sorter.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class RuntimeSortConfigException extends OblevikRuntimeException {

    private final String text;
    private final SortConfigErrorcode errorcode;

    public RuntimeSortConfigException(String msg, String text, SortConfigErrorcode errorcode) {
        super(msg);
        this.text = text;
        this.errorcode = errorcode;
    }

    public SortConfigErrorcode getErrorcode() {
        return errorcode;
    }

    public String getText() {
        return text;
    }
}
