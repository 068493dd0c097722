/*
 * Picks one part out of a call result by name or by position, handling the engine's value types,
 * maps, lists, other iterables and arrays. A result of any other type is returned unchanged,
 * whatever the selector.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValueExtractor {

    /**
     * A map is looked up with the name as its key; a missing key gives null.
     */
    public Object extract(Object obj, String code) {
        if (obj instanceof ParamValue) {
            return ((ParamValue) obj).getHolder(code);
        } else if (obj instanceof MultiValue) {
            return ((MultiValue) obj).getHolder(code);
        } else if (obj instanceof Map) {
            return ((Map) obj).get(code);
        } else return obj;
    }

    /**
     * Lists and arrays are indexed directly, so an index out of range throws instead of returning
     * null.
     */
    public Object extract(Object obj, int index) {
        if (obj instanceof ParamValue) {
            return ((ParamValue) obj).getHolder(index);
        } else if (obj instanceof MultiValue) {
            return ((MultiValue) obj).getHolder(index);
        } else if (obj instanceof List) {
            return ((List) obj).get(index);
        } else if (obj instanceof Iterable) {
            return extractFromIterable((Iterable) obj, index);
        } else if (obj instanceof Object[]) {
            return ((Object[]) obj)[index];
        } else {
            return obj;
        }
    }

    /**
     * Reads index + 1 elements and returns the last one read; index 2 returns the third element. A
     * shorter iterable throws from next(), and a negative index returns null.
     */
    public Object extractFromIterable(Iterable iterable, int index) {
        Iterator<?> it = iterable.iterator();
        Object value = null;
        for (int i = 0; i <= index; i++) {
            value = it.next();
        }
        return value;
    }
}
