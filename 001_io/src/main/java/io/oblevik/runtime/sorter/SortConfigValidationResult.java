/*
 * Records whether validating a sort string failed and, if so, the error code and text.
 */
package io.oblevik.runtime.sorter;

import io.oblevik.runtime.sorter.exception.RuntimeSortConfigException;
import io.oblevik.runtime.sorter.exception.SortConfigErrorcode;

public class SortConfigValidationResult
{
    private boolean success = true;
    private SortConfigErrorcode errorcode;
    private String text;

    public void error(RuntimeException ex)
    {
        this.success = false;
        // A RuntimeSortConfigException supplies its own code and the text the parser gave it,
        // which is the whole string for BAD_SYNTAX and the column name for UNKNOWN_COLUMN; any
        // other exception maps to OTHER_ERROR and leaves text null.
        if (ex instanceof RuntimeSortConfigException)
        {
            RuntimeSortConfigException e = (RuntimeSortConfigException) ex;
            this.errorcode = e.getErrorcode();
            this.text = e.getText();
        }
        else
        {
            this.errorcode = SortConfigErrorcode.OTHER_ERROR;
        }
    }

    public boolean isSuccess()
    {
        return success;
    }

    public SortConfigErrorcode getErrorcode()
    {
        return errorcode;
    }

    public String getText()
    {
        return text;
    }
}
