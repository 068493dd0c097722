/*
 * Wraps a DomainObject and records the callPath by which it was reached. Most calls go straight to
 * the wrapped object. Children and attributes are returned wrapped again: child proxies get a
 * callPath extended by the step taken, and attribute proxies are owned by this proxy. getParent
 * drops the last token of callPath and looks that path up through the engine under the same
 * profile, so it follows the route taken rather than the stored path. The static helpers normalise
 * paths to a leading slash with no trailing slash.
 */
package io.oblevik.runtime.model.proxy;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.DomainTokenResolver;
import io.oblevik.runtime.model.RegionCached;
import io.oblevik.runtime.model.Tag;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class DomainObjectProxy implements DomainObject {

    private final DomainObject obj;

    private final OblevikEngine engine;

    private final String profile;
    private final String callPath;

    @Override public DomainObject getDomain(String objectPath) {

        DomainObject childObj = obj.getDomain(objectPath);
        // Missing children come back as null rather than as a proxy around null.
        if(childObj == null) return childObj;
        String childPath = toPath(callPath, objectPath);
        return new DomainObjectProxy(childObj, engine, profile, childPath);
    }

    @Override public String getCode() {
        return obj.getCode();
    }

    @Override public String getName() {
        return obj.getName();
    }

    @Override public String getDescription() {
        return obj.getDescription();
    }

    @Override public String getTypeCode() {
        return obj.getTypeCode();
    }

    @Override public String getTypeName() {
        return obj.getTypeName();
    }

    @Override public String getPath() {
        return obj.getPath();
    }

    @Override public DomainAttribute getAttribute(String code) {
        return getProxy(obj.getAttribute(code));
    }

    @Override public boolean isAttrSet(String code) {
        return obj.isAttrSet(code);
    }

    @Override public List<DomainAttribute> getAttributes() {
        return getProxyAttributes(obj.getAttributes());
    }

    @Override public DomainAttribute getDynamicAttribute(String code) {
        return getProxy(obj.getDynamicAttribute(code));
    }

    @Override public Optional<DomainAttribute> getFromAllAttributes(String code){

        // Attributes are re-owned by this proxy, not by the wrapped object, so any later
        // navigation from them goes through the proxy.
        return obj.getFromAllAttributes(code).map(attr -> new DomainAttributeProxy(attr, this));
    }

    @Override public List<DomainAttribute> getDynamicAttributes() {
        return getProxyAttributes(obj.getDynamicAttributes());
    }

    private List<DomainAttribute> getProxyAttributes(List<DomainAttribute> attrList) {

        List<DomainAttribute> proxyList = new ArrayList<>(attrList.size());
        for (DomainAttribute attr : attrList) {
            proxyList.add(new DomainAttributeProxy(attr, this));
        }
        return proxyList;
    }

    @Override public DomainObject getChild(String propCode, String code) {

        DomainObject child = obj.getChild(propCode, code);
        if(child == null) return null;

        // The child's callPath appends the collection/element token, for example callPath "/a"
        // with a child token "x" gives "/a/x".
        String childPath = toPath(callPath, toElement(propCode, code));
        return new DomainObjectProxy(child, engine, profile, childPath);
    }

    @Override public List<DomainObject> getChildren(String propCode) {

        List<DomainObject> children = obj.getChildren(propCode);
        // An empty result is returned as the wrapped object's own list, not a copy.
        if(children.isEmpty()) return children;

        List<DomainObject> proxyChildren = new ArrayList<>(children.size());
        for (DomainObject child : children) {
            String childPath = toPath(callPath, toElement(propCode, child.getCode()));
            proxyChildren.add(new DomainObjectProxy(child, engine, profile, childPath));
        }

        return proxyChildren;
    }

    @Override public DomainObject getParent() {

        String parentPath = getParentPath();
        // The lookup uses the engine rather than the wrapped object. A null result gives null,
        // otherwise a proxy whose callPath is the parent path.
        return getProxy(engine.getDomain(profile, parentPath), parentPath);
    }

    private DomainObject getProxy(DomainObject obj, String callPath) {
        return obj != null ? new DomainObjectProxy(obj, engine, profile, callPath) : null;
    }

    private DomainAttribute getProxy(DomainAttribute attr) {
        return attr != null ? new DomainAttributeProxy(attr, this) : null;
    }

    @Override public DomainAttribute getAttribute(String path, String attributeCode) {
        DomainAttribute attr = obj.getAttribute(path, attributeCode);
        return (attr != null) ? new DomainAttributeProxy(attr, this) : null;
    }

    @Override public ParamValue getAttributeValue(String path, String attributeCode, ParamContext ctx, Object... args) {
        // The value is passed through unwrapped, unlike the attribute getters.
        return obj.getAttributeValue(path, attributeCode, ctx, args);
    }

    @Override public boolean isRoot() {
        return obj.isRoot();
    }

    @Override public boolean isAttrDefined(String code) {
        return obj.isAttrDefined(code);
    }

    @Override public boolean isLocalAttr(String code) {
        return obj.isLocalAttr(code);
    }

    @Override public DomainAttribute getAttr(String code) {
        // Goes through this proxy's getAttribute so the result is wrapped too.
        return getAttribute(code);
    }

    @Override public String getAttrString(String attrCode, OblevikContext ctx) {
        return obj.getAttrString(attrCode, ctx);
    }

    @Override public BigDecimal getAttrDecimal(String attrCode, OblevikContext ctx) {
        return obj.getAttrDecimal(attrCode, ctx);
    }

    @Override public double getAttrNumber(String attrCode, OblevikContext ctx) {
        return obj.getAttrNumber(attrCode, ctx);
    }

    @Override public Integer getAttrInteger(String attrCode, OblevikContext ctx) {
        return obj.getAttrInteger(attrCode, ctx);
    }

    @Override public Date getAttrDate(String attrCode, OblevikContext ctx) {
        return obj.getAttrDate(attrCode, ctx);
    }

    @Override public boolean getAttrBoolean(String attrCode, OblevikContext ctx) {
        return obj.getAttrBoolean(attrCode, ctx);
    }

    @Override public Integer getId() {
        return obj.getId();
    }

    @Override public Integer getParentId() {
        return obj.getParentId();
    }

    @Override public String getCallPath() {
        return callPath;
    }

    @Override public DomainObjectType getTypeCollection() {
        return obj.getTypeCollection();
    }

    @Override public RegionCached getRegion() {
        return obj.getRegion();
    }

    @Override public List<Tag> getTagList() {
        return obj.getTagList();
    }

    @Override public String getDigest() {
        return obj.getDigest();
    }

    /**
     * Gives back the wrapped object, without the callPath.
     */
    public DomainObject unwrap() {
        return obj;
    }

    /**
     * Blank input gives "/". Otherwise the input is trimmed, given a leading slash, and one
     * trailing slash is dropped, for example " a/b/ " becomes "/a/b".
     */
    public static String toPath(String domainPath) {

        if(StringUtils.isBlank(domainPath)) return "/";
        String path = domainPath.trim();
        if(path.equals("/")) return path;
        if(!path.startsWith("/")) path = "/" + path;
        if(path.endsWith("/")) path = path.substring(0, path.length() - 1);

        return path;
    }

    public static String toPath(String path1, String path2) {

        String p1 = toPath(path1);
        String p2 = toPath(path2);
        // After normalising, only the root "/" still ends with a slash. Stripping it here keeps
        // "/" plus "/b" from becoming "//b", so the result is "/b".
        if(p1.endsWith("/")) p1 = p1.substring(0, p1.length() - 1);
        return toPath(p1 + p2);
    }

    public static String toElement(String collectionCode, String elementCode) {
        return DomainTokenResolver.resolveFullToken(collectionCode, elementCode);
    }

    /**
     * Cuts at the last slash and normalises, for example "/a/b" gives "/a" and "/a" gives "" which
     * becomes "/". Input with no slash gives "/".
     */
    public static String rejectLastToken(String path) {

        int lastIx = path.lastIndexOf('/');
        if(lastIx >= 0) {
            return toPath(path.substring(0, lastIx));
        } else {
            return "/";
        }
    }

    public String getParentPath() {

        return rejectLastToken(callPath);
    }

    /**
     * getId and getParentId delegate to the wrapped object, while callPath and profile come from
     * this proxy.
     */
    @Override public String toString() {
        return "OblevikDomainObjectProxy[id=" + getId() + ", parent=" + getParentId()
                + ", callPath=" + callPath
                + ", path=" + getPath() + ", profile=" + profile + "]";
    }
}
