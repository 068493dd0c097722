/*
 * Holds one dev session's header data and its elements. Elements are kept both as a list in
 * insertion order and grouped by element code for lookup.
 */
package io.oblevik.runtime.dev.perspective;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@ToString(exclude = {"elements", "codeGroups"})
public class RuntimeSession {
    
    private static final RuntimeSessionElement[] EMPTY_GROUP = new RuntimeSessionElement[0];
    
    @Getter
    private final int id;
    @Getter
    private final String user;
    @Getter
    private final Date lastupdate;
    @Getter
    private final RuntimeSessionStatus status;
    private final List<RuntimeSessionElement> elements = new ArrayList<>();
    // Each array keeps its elements in insertion order, which decides which element
    // DevModePerspective acts on first.
    private final Map<String, RuntimeSessionElement[]> codeGroups = new HashMap<>();

    public RuntimeSession(int id, String user, Date lastupdate, RuntimeSessionStatus status) {
        this.id = id;
        this.user = user;
        this.lastupdate = lastupdate;
        this.status = status;
    }

    public List<RuntimeSessionElement> getElements() {
        return elements;
    }

    // Unknown codes get the shared empty array rather than null, so callers can loop over the
    // result directly.
    public RuntimeSessionElement[] findElements(String code) {
        RuntimeSessionElement[] group = codeGroups.get(code);
        return group != null ? group : EMPTY_GROUP;
    }

    public void addElement(RuntimeSessionElement element) {
        elements.add(element);
        String code = element.getElementCode();
        RuntimeSessionElement[] group = codeGroups.get(code);
        if (group == null) {
            codeGroups.put(code, new RuntimeSessionElement[] {element});
        } else {
            // Appending builds a new array one slot longer instead of changing the old one, so an
            // array returned earlier by findElements is not altered by later adds.
            RuntimeSessionElement[] aux = new RuntimeSessionElement[group.length + 1];
            System.arraycopy(group, 0, aux, 0, group.length);
            aux[group.length] = element;
            codeGroups.put(code, aux);
        }
    }
}
