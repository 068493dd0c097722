/*
 * Remembers which entry and level index held an external id; setResolvedValue stores the fetched
 * value at that index of the array that pe.getLevels() returns.
 */
package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResolveRequest {

    private final ParameterEntry pe;
    private final int levelIndex;
    final int externalId;

    void setResolvedValue(String value) {
        pe.getLevels()[levelIndex] = value;
    }

    @Override
    public String toString() {
        return String.valueOf(externalId);
    }

}
