/*
 * Compares cell strings with a Collator for one language, reading a null string as empty.
 */
package io.oblevik.runtime.sorter.comparator;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.text.Collator;
import java.util.Locale;

public class LocaleComparator implements MatrixCellComparator
{
    private final Collator collator;

    public LocaleComparator(String lang)
    {
        collator = Collator.getInstance(new Locale(lang));
        // SECONDARY strength ignores case but keeps accents, so a equals A while a and á still
        // differ.
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(ValueHolder o1, ValueHolder o2)
    {
        String s1 = str(o1);
        String s2 = str(o2);
        return collator.compare(s1, s2);
    }

    private String str(ValueHolder h)
    {
        return h.getString() == null ? "" : h.getString();
    }
}
