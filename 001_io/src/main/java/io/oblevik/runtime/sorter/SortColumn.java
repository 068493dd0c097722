/*
 * Holds one sort key: the column name as written, its output index into each row, its direction
 * and how its values are compared. Defaults are ascending, not text, no locale and
 * case-insensitive; the setters change them afterwards, as the parser does for each option word.
 */
package io.oblevik.runtime.sorter;

import java.util.Locale;

public class SortColumn {

    private final String name;
    private final int outNo;
    private SortOrder order = SortOrder.ASC;
    private boolean text;
    private Locale locale;
    private boolean ignoreCase = true;

    public SortColumn(String name, int outNo, Locale locale, boolean ignoreCase)
    {
        this.name = name;
        this.outNo = outNo;
        this.locale = locale;
        this.ignoreCase = ignoreCase;
    }

    public SortColumn(String name, int outNo)
    {
        this(name, outNo, null, true);
    }

    public int getOutNo() {
        return outNo;
    }

    public SortOrder getOrder() {
        return order;
    }

    public void setOrder(SortOrder order) {
        this.order = order;
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * A null language clears the locale, which sends the column back to the case-flag comparators
     * in ParamSorter.
     */
    public void setLocale(String lang)
    {
        locale = lang != null ? new Locale(lang) : null;
    }

    public String getName() {
        return name;
    }

    public boolean isIgnoreCase()
    {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Debug form that uses the locale's display name and upper-case order, e.g. {price DESC text};
     * SortConfig.format gives the shorter language-code form.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append('{').append(name);
        sb.append(' ').append(order);
        if (text) {
            sb.append(" text");
        }
        if (locale != null) {
            sb.append(' ').append(locale.getDisplayName());
        }
        if (!isIgnoreCase())
        {
            sb.append(" sensitive");
        }
        sb.append('}');
        return sb.toString();
    }
}
