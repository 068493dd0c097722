package io.oblevik.runtime.model.def;

import lombok.Value;

/**
 * Column a simple property of an entity is mapped to.
 */
@Value
public class TuplePropertyDef {

    String name;
    String type;
    String column;

}
