package io.oblevik.runtime.engine.core.type;

import io.oblevik.runtime.engine.core.exception.TordeTraException;
import io.oblevik.runtime.engine.core.repository.MapRepository;

import java.util.Map;

/**
 * Types held in a map, by name. A name is looked up exactly, then ignoring case; no name means {@code string}.
 */
public class MapTypeRepository extends MapRepository<Type<? extends ValueHolder>> implements TypeRepository {

    private static final String DEFAULT_TYPE = "string";

    @Override
    public Type<? extends ValueHolder> getType(String name) {
        String typeName = name != null ? name : DEFAULT_TYPE;
        Type<? extends ValueHolder> type = get(typeName);
        if (type == null) {
            type = registeredItems().entrySet().stream()
                    .filter(e -> e.getKey().equalsIgnoreCase(typeName))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElseThrow(() -> new TordeTraException("UNKNOWN_TYPE", "Unknown type: " + typeName));
        }
        return type;
    }
}
