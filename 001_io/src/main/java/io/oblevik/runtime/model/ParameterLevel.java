/*
 * Describes a single parameter level: its name, type, matcher with an optional reversal, match
 * mode, array and external flags, and an optional value decoder. Lombok generates accessors for
 * every field. toString adds the optional parts only when they are set. copy builds a
 * field-by-field duplicate that shares the decoder instance.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.decoder.ValueDecoder;
import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.engine.core.parameter.MatchMode;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ParameterLevel implements Level {

    private long id;

    private int orderNo;

    private String name;

    private String type;

    private String matcher;

    /**
     * Odwrócenie matchera, czyli tzw. wykluczenie.
     */
    private boolean reverseMatcher;

    private String levelCreator;

    private MatchMode matchMode;

    private boolean array;

    /**
     * Poziom pochodzi z dopasowania dynamicznego na bazie SQL.
     */
    private boolean external;

    private ValueDecoder valueDecoder;

    @Override
    public String toString() {

        var sb = new StringBuilder();
        sb.append("MpLevel[");
        sb.append("id=").append(id);
        sb.append(", orderNo=").append(orderNo);
        sb.append(", type=").append(type);
        sb.append(", name=").append(name);

        if (matcher != null) {
            sb.append(", matcher=").append(matcher);
            sb.append(", reverseMatcher=").append(reverseMatcher);
        }

        if (valueDecoder != null) {
            // Prints only the decoder's simple class name, not the decoder's own string form.
            sb.append(", decoder=").append(valueDecoder.getClass().getSimpleName());
        }

        if (array) {
            sb.append(" array");
        }

        if (matchMode != null) {
            sb.append(' ').append(matchMode);
        }

        if (external) {
            sb.append(" ext");
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Shallow copy: the new level references the same ValueDecoder and MatchMode objects, so
     * changes to a shared decoder are visible in both levels.
     */
    public ParameterLevel copy() {
        ParameterLevel copy = new ParameterLevel();
        copy.setId(this.id);
        copy.setOrderNo(this.orderNo);
        copy.setName(this.name);
        copy.setType(this.type);
        copy.setMatcher(this.matcher);
        copy.setReverseMatcher(this.reverseMatcher);
        copy.setLevelCreator(this.levelCreator);
        copy.setMatchMode(this.matchMode);
        copy.setArray(this.array);
        copy.setExternal(this.external);
        copy.setValueDecoder(this.valueDecoder);
        return copy;
    }
}
