/*
 * Read-side contract for a node in a tree of domain objects, reachable through its parent, its
 * typed children and nested codes. It exposes static and dynamic attributes both as attribute
 * objects and as typed values evaluated against a context.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface DomainObject {

    DomainObject getDomain(String code);

    String getCode();

    String getName();

    String getDescription();

    String getTypeCode();

    String getTypeName();

    String getPath();

    DomainAttribute getAttribute(String code);

    boolean isAttrSet(String code);

    /**
     * Marked not null, so implementations should return an empty list rather than null when there
     * are no attributes.
     */
    @NotNull
    List<DomainAttribute> getAttributes();

    DomainAttribute getDynamicAttribute(String code);

    /**
     * Returns an empty Optional instead of null when no attribute matches the code.
     */
    Optional<DomainAttribute> getFromAllAttributes(String code);

    @NotNull
    List<DomainAttribute> getDynamicAttributes();

    DomainObject getChild(String typeCode, String code);

    @NotNull
    List<DomainObject> getChildren(String typeCode);

    DomainObject getParent();

    DomainAttribute getAttribute(String typeCode, String code);

    /**
     * Also takes varargs, like DomainAttribute.getValue, which forwards them to its value
     * provider.
     */
    ParamValue getAttributeValue(String typeCode, String code, ParamContext ctx, Object... args);

    boolean isRoot();

    boolean isAttrDefined(String code);

    boolean isLocalAttr(String code);

    DomainAttribute getAttr(String code);

    String getAttrString(String code, OblevikContext ctx);

    BigDecimal getAttrDecimal(String code, OblevikContext ctx);

    double getAttrNumber(String code, OblevikContext ctx);

    Integer getAttrInteger(String code, OblevikContext ctx);

    Date getAttrDate(String code, OblevikContext ctx);

    boolean getAttrBoolean(String code, OblevikContext ctx);

    Integer getId();

    Integer getParentId();

    String getCallPath();

    DomainObjectType getTypeCollection();

    RegionCached getRegion();

    List<Tag> getTagList();

    String getDigest();
}
