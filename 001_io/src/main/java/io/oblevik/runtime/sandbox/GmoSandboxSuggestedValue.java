/*
 * Immutable pair of a value provider name and its settings string, kept on an attribute as its
 * suggested value.
 */
package io.oblevik.runtime.sandbox;

import lombok.Getter;

@Getter
public class GmoSandboxSuggestedValue {

    private final String valueProviderName;
    private final String valueProviderSettings;

    public GmoSandboxSuggestedValue(String valueProviderName, String valueProviderSettings) {
        this.valueProviderName = valueProviderName;
        this.valueProviderSettings = valueProviderSettings;
    }

}
