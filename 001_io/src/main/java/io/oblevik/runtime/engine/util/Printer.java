package io.oblevik.runtime.engine.util;

import java.util.Collection;

/**
 * Prints a collection as a title line with the element count followed by one line per element.
 */
public final class Printer {

    private static final String NL = Separator.DEFAULT.getValue();

    private Printer() {
    }

    public static String print(Collection<?> collection, String title) {
        return print(collection, title, 0, null);
    }

    /**
     * @param maxLines  most elements printed, 0 for all
     * @param formatter formats each element; null prints it with toString
     */
    public static String print(Collection<?> collection, String title, int maxLines, Formatter formatter) {
        int size = collection != null ? collection.size() : 0;
        StringBuilder sb = new StringBuilder();
        sb.append(title).append(" (").append(size).append("):");
        if (collection == null) {
            return sb.toString();
        }
        int line = 0;
        for (Object element : collection) {
            if (maxLines > 0 && line == maxLines) {
                sb.append(NL).append("  ... ").append(size - line).append(" more");
                break;
            }
            line++;
            sb.append(NL).append("  ").append(line).append(". ");
            sb.append(formatter != null ? formatter.format(element) : String.valueOf(element));
        }
        return sb.toString();
    }
}
