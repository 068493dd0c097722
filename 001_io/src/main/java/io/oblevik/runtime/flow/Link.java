/*
 * Conditional edge: when condition holds, or is empty or "else", execution moves to target.
 */
package io.oblevik.runtime.flow;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
public class Link {

    String condition;
    String target;

}
