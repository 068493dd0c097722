/*
 * Holds one flag, throwOnNormalizeInputValueException, with Lombok-generated accessors.
 */
package io.oblevik.runtime.core;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Properties {
    private boolean throwOnNormalizeInputValueException;
}
