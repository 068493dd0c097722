/*
 * Converts a value holder to and from strings and other objects.
 */
package io.oblevik.runtime.engine.core.type;

public interface Type<H extends ValueHolder> {

    String encode(H valueHolder);

    H decode(String value);

    H convert(Object value);

    H[] newArray(int length);

}
