package io.oblevik.runtime.profiler.attribute;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Profiler key of a domain attribute: path of the owning object and the attribute code.
 */
@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class AttributeKey {

    private String path;
    private String attributeCode;

    @Override
    public String toString() {
        return Objects.toString(path, "") + "." + Objects.toString(attributeCode, "");
    }

}
