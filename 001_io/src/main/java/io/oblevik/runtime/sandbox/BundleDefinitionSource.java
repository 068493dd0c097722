/*
 * Looks up a bundle definition by a string key.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.model.def.BundleDef;

public interface BundleDefinitionSource {

    BundleDef getDefinition(String key);

}
