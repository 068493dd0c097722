/*
 * A mutable record of one element affected in a runtime session: the element's type, code and id,
 * the operation applied to it, and the region, version and profile it belongs to. It is filled
 * through the no-argument constructor and the setters. The is* predicates classify the entry by
 * comparing the operation with the CREATE, UPDATE and DELETE constants. toString gives a compact
 * form for diagnostics.
 */
package pl.dormezo.hyperon.runtime.dev.perspective;

import pl.dormezo.hyperon.runtime.model.ElementType;

public class RuntimeSessionElement {

    private int id;
    private int sid;
    private ElementType elementType;
    /**
     * Null until setOperation is called, and while it is null every is* predicate returns false.
     */
    private RuntimeSessionOperation operation;
    private String elementCode;
    private int elementId;
    private int regionVersionId;
    private String region;
    private String version;
    private String profileCode;

    public RuntimeSessionElement() {
    }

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
     * True for CREATE or UPDATE; DELETE or a null operation gives false.
     */
    public boolean isCreateOrUpdate() {
        return isCreate() || isUpdate();
    }

    @Override
    public String toString() {
        // Leaves out id, sid and profileCode. Null strings print as "null", so region null and
        // version "1" give "r/v=null/1".
        return "RSE[" +
                elementCode +
                ", eid=" + elementId +
                ", type=" + elementType +
                ", op=" + operation +
                ", rvid=" + regionVersionId +
                ", r/v=" + region + "/" + version + "]";
    }

    public int getId() {
        return id;
    }

    public int getSid() {
        return sid;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public RuntimeSessionOperation getOperation() {
        return operation;
    }

    public String getElementCode() {
        return elementCode;
    }

    public int getElementId() {
        return elementId;
    }

    public int getRegionVersionId() {
        return regionVersionId;
    }

    public String getRegion() {
        return region;
    }

    public String getVersion() {
        return version;
    }

    public String getProfileCode() {
        return profileCode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    public void setOperation(RuntimeSessionOperation operation) {
        this.operation = operation;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setRegionVersionId(int regionVersionId) {
        this.regionVersionId = regionVersionId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setProfileCode(String profileCode) {
        this.profileCode = profileCode;
    }
}
