package io.oblevik.runtime.engine.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Line separator of printed texts.
 */
@Getter
@RequiredArgsConstructor
public enum Separator {

    DEFAULT("\n");

    private final String value;
}
