/*
 * Immutable lower bound, upper bound and separator character from one split pattern.
 */
package io.oblevik.runtime.engine.matchers;

import lombok.Value;

@Value
public class RangeToken {

    String lower;
    String upper;
    char separator;
}
