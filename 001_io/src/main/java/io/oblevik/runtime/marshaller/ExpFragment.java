package io.oblevik.runtime.marshaller;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Stored form of one entity of a bundle: its id, owner id, name, type and the simple values no
 * column holds.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ExpFragment {

    private long id;
    private long pid;
    private String name;
    private String type;
    private boolean entitiesOnly;
    private Map<String, String> fields = new LinkedHashMap<>();

    public void addSimpleField(String name, String value) {
        fields.put(name, value);
    }

    /**
     * @return true if the fragment holds at least one simple value
     */
    @JsonIgnore
    public boolean isNotEmpty() {
        return !fields.isEmpty();
    }

    public boolean containsEntitiesOnly() {
        return entitiesOnly;
    }

}
