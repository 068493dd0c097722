/*
 * Describes one change recorded in a dev session for a parameter or function: the operation, the
 * element code, and the region and version it applies to.
 */
package io.oblevik.runtime.dev.perspective;

import io.oblevik.runtime.model.ElementType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RuntimeSessionElement {
    private int id;
    private int sid;
    private ElementType elementType;
    private RuntimeSessionOperation operation;
    private String elementCode;
    private int elementId;
    /**
     * Matched against the resolved version's id; 0 is the value that a null resolved version
     * matches.
     */
    private int regionVersionId;
    private String region;
    private String version;
    private String profileCode;

    public boolean isCreate() {
        return operation == RuntimeSessionOperation.CREATE;
    }

    public boolean isUpdate() {
        return operation == RuntimeSessionOperation.UPDATE;
    }

    public boolean isDelete() {
        return operation == RuntimeSessionOperation.DELETE;
    }

    /**
     * False for DELETE and for an element whose operation is not set.
     */
    public boolean isCreateOrUpdate() {
        return isCreate() || isUpdate();
    }

    @Override
    public String toString() {
        return "RSE[" + elementCode + ", eid=" + elementId + ", type=" + elementType + ", op=" + operation +
                ", rvid=" + regionVersionId + ", r/v=" + region + "/" + version + "]";
    }
}
