/*
 * Repository of value types, with lookup of one type by its name.
 */
package io.oblevik.runtime.engine.core.type;

import io.oblevik.runtime.engine.core.repository.Repository;

public interface TypeRepository extends Repository<Type<? extends ValueHolder>> {

    Type<? extends ValueHolder> getType(String name);

}
