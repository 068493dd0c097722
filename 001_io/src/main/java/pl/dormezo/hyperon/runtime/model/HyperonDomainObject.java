/*
 * Declares the view of a node in a hierarchy of domain objects. It covers the node's identity and
 * path, its parent and typed children, and its local and dynamic attributes. It also provides
 * shortcuts that look up an attribute by code and read it as a string, decimal, number, integer,
 * date or boolean against a HyperonContext.
 */
package pl.dormezo.hyperon.runtime.model;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.core.HyperonContext;

public interface HyperonDomainObject {

    HyperonDomainObject getDomain(String domain);


    String getCode();

    String getName();

    String getDescription();

    String getTypeCode();

    String getTypeName();

    String getPath();

    HyperonDomainAttribute getAttribute(String attributeCode);

    boolean isAttrSet(String attributeCode);

    /**
     * The NotNull constraint declares that this list result is never null, so callers can iterate
     * it without a null check.
     */
    @NotNull
    List<HyperonDomainAttribute> getAttributes();

    HyperonDomainAttribute getDynamicAttribute(String attributeCode);

    Optional<HyperonDomainAttribute> getFromAllAttributes(String attributeCode);

    @NotNull
    List<HyperonDomainAttribute> getDynamicAttributes();

    HyperonDomainObject getChild(String domainType, String code);

    @NotNull
    List<HyperonDomainObject> getChildren(String domainType);

    HyperonDomainObject getParent();

    /**
     * The two-argument lookups take a domain code alongside the attribute code, unlike the
     * single-argument forms above.
     */
    HyperonDomainAttribute getAttribute(String domainCode, String attributeCode);

    ParamValue getAttributeValue(String domainCode, String attributeCode, ParamContext ctx, Object... args);

    boolean isRoot();

    boolean isAttrDefined(String attribute);

    boolean isLocalAttr(String attribute);

    HyperonDomainAttribute getAttr(String attribute);

    String getAttrString(String attribute, HyperonContext ctx);

    BigDecimal getAttrDecimal(String attribute, HyperonContext ctx);

    double getAttrNumber(String attribute, HyperonContext ctx);

    Integer getAttrInteger(String attribute, HyperonContext ctx);

    Date getAttrDate(String attribute, HyperonContext ctx);

    /**
     * Returns a primitive boolean, unlike getAttrInteger, which returns a boxed Integer.
     */
    boolean getAttrBoolean(String attribute, HyperonContext ctx);

    Integer getId();

    Integer getParentId();

    String getCallPath();

    HyperonDomainObjectType getTypeCollection();

    RegionCached getRegion();

    List<Tag> getTagList();
    String getDigest();
}
