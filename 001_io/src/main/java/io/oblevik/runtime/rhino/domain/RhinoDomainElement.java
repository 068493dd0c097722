/*
 * Wraps a DomainObject with a context so scripts can walk the object tree and read attributes.
 * Navigation goes either by slash path, where each step is "type" or "type[code]", or by a single
 * type and code pair. Each lookup has a throwing form and a "Safe" form that returns null when
 * nothing is found. Attribute lookups try the static attribute first and then the dynamic one. The
 * typed getAttr* readers fall back to a null-attribute object, so a missing code yields null, 0 or
 * false instead of an exception. Each element found is wrapped in a new instance that shares the
 * same context.
 */
package io.oblevik.runtime.rhino.domain;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class RhinoDomainElement {
	private static final char SEP = "/".charAt(0);
	/**
	 * One instance is shared across all elements; it holds no attribute, so its readers give fixed
	 * empty results.
	 */
	private static final RhinoDomainAttribute NULL_ATTR = new RhinoDomainNullAttribute();
	private final DomainObject obj;
	private final OblevikContext ctx;
	
	public RhinoDomainElement get(String path) {
		return get(path, true);
	}
	
	private RhinoDomainElement get(String path, boolean throwExceptionIfNotFound) {
		// Blank tokens are skipped below, so an empty path walks nothing and returns a new wrapper
		// around this same object.
		final String[] pathTokens = EngineUtil.split(path, SEP);
		DomainObject curr = obj;
		for(String token : pathTokens) {
			if(StringUtils.isNotBlank(token)) {
				curr = getDomainElement(curr, token);
				if(Objects.isNull(curr)) {
					// The walk stops at the first step that is not found; the whole original path
					// goes into the error message.
					return resolveNotExistingElement(path, throwExceptionIfNotFound);
				}
			}
		}
		return new RhinoDomainElement(curr, ctx);
	}

	private RhinoDomainElement resolveNotExistingElement(String path, boolean throwExceptionIfNotFound) {
		if (throwExceptionIfNotFound) {
			// The message puts this element's path in front of the relative path; path() gives ""
			// when there is none.
			throw new OblevikRuntimeException(String.format("Unknown path: %s/%s", path(obj), path));
		}
		return null;
	}

	// token is either "type" or "type[code]"
	private DomainObject getDomainElement(DomainObject curr, String token) {
		// For "item[A1]" (length 8) the bracket is at 4, giving collection "item" and code
		// substring(5, 7) = "A1"; for "item" the code stays null. The last character is dropped as
		// the closing bracket without being checked.
		int sepIndex = token.indexOf('[');
		String collectionCode = token.substring(0, sepIndex == -1? token.length() : sepIndex);
		String code = null;
		if(sepIndex != -1) {
			code = token.substring(sepIndex + 1, token.length() - 1);
		} 
		return curr.getChild(collectionCode, code);
	}
	
	public RhinoDomainElement getSafe(String path) {
		return get(path, false);
	}
	
	public RhinoDomainElement getSafe(String childType, String childCode) {
		return get(childType, childCode, false);
	}
	
	public RhinoDomainElement get(String childType, String childCode) {
		return get(childType, childCode, true);
	}
	
	private RhinoDomainElement get(String childType, String childCode, boolean throwExceptionIfNotFound) {
		// The type and code go to getChild as given, with no bracket parsing, unlike the path
		// form.
		DomainObject child = obj.getChild(childType, childCode);
		if(child != null) {  
			return new RhinoDomainElement(child, ctx);
		} else {
			if (throwExceptionIfNotFound) {
				throw new OblevikRuntimeException(String.format("Unknown path: %s/%s[%s]", path(obj), childType, childCode));
			}
			return null;
		}
	}
	
	public List<RhinoDomainElement> getAll(String childType) {
		List<DomainObject> children = obj.getChildren(childType);
		List<RhinoDomainElement> all = new ArrayList<>(children.size());
		for(DomainObject child : children) {
			all.add(new RhinoDomainElement(child, ctx));
		}
		return all;
	}

	public RhinoDomainAttribute attr(String code) {
		// A static attribute wins over a dynamic one with the same code; null only when neither
		// exists.
		DomainAttribute attr = obj.getAttribute(code);
		if(attr == null) {
			attr = obj.getDynamicAttribute(code);
		}
		return attr != null ? new RhinoDomainAttribute(attr, ctx) : null;
	}

	private RhinoDomainAttribute getAttribute(String code) {
		RhinoDomainAttribute attr = attr(code);
		// The typed readers below use this so a missing attribute reads as null, or as 0 and false
		// for primitives.
		return attr != null ? attr : NULL_ATTR;
	}
	
	public RhinoDomainAttribute staticAttr(String code) {
		DomainAttribute attr = obj.getAttribute(code);
		return attr != null ? new RhinoDomainAttribute(attr, ctx) : null;
	}
	
	public RhinoDomainAttribute dynamicAttr(String code) {
		DomainAttribute attr = obj.getDynamicAttribute(code);
		return attr != null ? new RhinoDomainAttribute(attr, ctx) : null;
	}
	
	public String getAttrString(String code, OblevikContext ctx) {
		return getAttribute(code).getString(ctx);
	}
	
	public String getAttrString(String code) {
		return getAttribute(code).getString();
	}
	
	public BigDecimal getAttrDecimal(String code, OblevikContext ctx) {
		return getAttribute(code).getDecimal(ctx);
	}
	
	public BigDecimal getAttrDecimal(String code) {
		return getAttribute(code).getDecimal();
	}
	
	public double getAttrNumber(String code, OblevikContext ctx) {
		return getAttribute(code).getNumber(ctx);
	}
	
	public double getAttrNumber(String code) {
		return getAttribute(code).getNumber();
	}
	
	public Integer getAttrInteger(String code, OblevikContext ctx) {
		return getAttribute(code).getInteger(ctx);
	}
	
	public Integer getAttrInteger(String code) {
		return getAttribute(code).getInteger();
	}
	
	public Date getAttrDate(String code, OblevikContext ctx) {
		return getAttribute(code).getDate(ctx);
	}
	
	public Date getAttrDate(String code) {
		return getAttribute(code).getDate();
	}
	
	public RhinoParamValue getAttrValue(String code, OblevikContext ctx) {
		return getAttribute(code).getValue(ctx);
	}
	
	public RhinoParamValue getAttrValue(String code) {
		return getAttribute(code).getValue();
	}
	
	public boolean getAttrBoolean(String code, OblevikContext ctx) {
		return getAttribute(code).getBoolean(ctx);
	}
	
	public boolean getAttrBoolean(String code) {
		return getAttribute(code).getBoolean();
	}
	
	public boolean hasStaticAttr(String code) {
		return obj.getAttribute(code) != null;
	}
	
	public boolean hasDynamicAttr(String code) {
		return obj.getDynamicAttribute(code) != null;
	}
	
	public boolean hasAttr(String code) {
		// True exactly when attr(code) would return a non-null wrapper.
		return hasStaticAttr(code) || hasDynamicAttr(code);		
	}
	
	public String code() { return obj.getCode(); }
	public String name() { return obj.getName(); }
	public RhinoDomainElement parent() {
		return new RhinoDomainElement(obj.getParent(), ctx);
	}
	
	public DomainObject unwrap() {
		return obj;
	}
	
	public String getCode() {
		return obj.getCode();
	}
	
	public String getName() {
		return obj.getName();
	}
	
	public String getTypeCode() {
		return obj.getTypeCode();
	}
	
	public String getTypeName() {
		return obj.getTypeName();
	}

	public String getPath() {
		return obj.getPath();
	}
	
	public boolean isRoot() {
		return obj.isRoot();
	}
	
	public boolean isAttrDefined(String code) {
		return obj.isAttrDefined(code);
	}
	
	public boolean isAttrSet(String code) {
		return obj.isAttrSet(code);
	}
	
	public String getCallPath() {
		return obj.getCallPath();
	}
	
	public String getDigest() {
		return obj.getDigest();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(RhinoDomainElement.class.getSimpleName());
		sb.append('[');
		if(obj != null) {
			// The root prints as "/"; any other element prints as type code, a colon and its path.
			if(obj.isRoot()) {
				sb.append('/');
			} else {
				sb.append(obj.getTypeCode()).append(':').append(obj.getPath());
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
	private String path(DomainObject o) {
		String str = o != null ? o.getPath() : null;
		return str != null ? str : "";
	}

}
