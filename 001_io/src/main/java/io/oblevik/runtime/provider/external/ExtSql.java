/*
 * Holds a query's source text and argument marker character, together with a settable final SQL
 * string and the ordered argument names added to it.
 */
package io.oblevik.runtime.provider.external;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ExtSql {

    private final String text;
    private final char argSymbol;
    @Setter
    private String sql;
    private final List<String> args = new LinkedList<>();

    public ExtSql(final String text, final char argSymbol) {
        this.text = text;
        this.argSymbol = argSymbol;
    }

    public void addArgument(final String argName) {
        args.add(argName);
    }

    /**
     * The index is zero-based and follows the order of addArgument calls.
     */
    public String getArg(final int ix) {
        return args.get(ix);
    }

    public int getArgNumber() {
        return args.size();
    }

}
