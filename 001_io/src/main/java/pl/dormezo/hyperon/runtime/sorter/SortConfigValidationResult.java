/*
 * Records the outcome of SortConfigParser.validate: it reports success until error is called, then
 * holds an error code and, for the parser's own exceptions, the text they carry.
 */
package pl.dormezo.hyperon.runtime.sorter;

import pl.dormezo.hyperon.runtime.sorter.exception.HyperonSortConfigException;
import pl.dormezo.hyperon.runtime.sorter.exception.SortConfigErrorcode;

public class SortConfigValidationResult {

    private boolean success = true;
    private SortConfigErrorcode errorcode;
    private String text;

    /**
     * A foreign runtime exception sets OTHER_ERROR and leaves text as it was; a later call
     * overwrites the earlier error code.
     */
    public void error(RuntimeException ex) {
        this.success = false;
        if (ex instanceof HyperonSortConfigException e) {
            this.errorcode = e.getErrorcode();
            this.text = e.getText();
        } else {
            this.errorcode = SortConfigErrorcode.OTHER_ERROR;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public SortConfigErrorcode getErrorcode() {
        return errorcode;
    }

    public String getText() {
        return text;
    }

}
