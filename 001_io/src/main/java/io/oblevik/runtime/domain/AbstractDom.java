/*
 * Wraps a DomainObject as a typed view whose attribute reads are evaluated against a context it
 * owns. Each instance holds an AdhocContext stamped with the domain object's code, type code, name
 * and call path, which callers extend through the with methods before reading attributes. Child
 * and parent navigation builds new views through a caller-supplied mapper and passes each one this
 * view's context to wrap as its parent. Attribute reads resolve a ParamValue, take the value of
 * its first holder and convert it with TypeConverter; dynamic attributes follow the same path but
 * tolerate a missing definition.
 */
package io.oblevik.runtime.domain;

import io.oblevik.runtime.core.AdhocContext;
import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.DomainObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * T must be the concrete subclass itself, as in Foo extends AbstractDom<Foo>; the with methods
 * return this through an unchecked cast to T, and all, one and parent bound their results the same
 * way.
 */
public abstract class AbstractDom<T> {

    /**
     * One shared empty result is returned in place of null by both static and dynamic lookups, so
     * the typed getters can call getHolder or iterate without null checks.
     */
    private static final ParamValue EMPTY_PARAM_VALUE = new EmptyParamValue();
    /**
     * Context keys written into every context this view creates; see setStandardFields.
     */
    private static final String PATH_DOMAIN_CODE = "domain.code";
    private static final String PATH_DOMAIN_TYPE = "domain.type";
    private static final String PATH_DOMAIN_NAME = "domain.name";
    private static final String PATH_DOMAIN_PATH = "domain.path";

    protected final DomainObject domObj;
    protected OblevikContext ctx;
    /**
     * Shared converter used by every typed getter to turn a raw attribute value into the requested
     * Java type.
     */
    protected TypeConverter typeConverter = TypeConverter.getInstance();

    public AbstractDom(DomainObject domObj) {
        if (domObj == null) {
            throw new IllegalArgumentException("Domain object can't be null");
        }
        this.domObj = domObj;
        // Starts with a fresh context that has no parent, so attribute reads work even if
        // with(OblevikContext) is never called.
        this.ctx = defaultCtx(null);
    }

    /**
     * Always returns a new AdhocContext, wrapping parent when one is given, and stamps the
     * standard domain fields onto that new context.
     */
    protected OblevikContext defaultCtx(OblevikContext parent) {
        OblevikContext context;
        if (parent != null) {
            context = new AdhocContext(parent);
        } else {
            context = new AdhocContext();
        }
        setStandardFields(context);
        return context;
    }

    /**
     * Replaces the current context rather than extending it: keys added earlier through with(key,
     * value) live in the discarded context and are lost, so call this overload first and the
     * key/value overloads after it. Passing null gives a fresh context like the constructor's.
     */
    public T with(OblevikContext ctx) {
        this.ctx = defaultCtx(ctx);
        return (T) this;
    }

    public T with(String key, Object value) {
        // Writes into this view's own context; the flag passed here is true, whereas
        // setStandardFields passes false.
        this.ctx.with(key, value, true);
        return (T) this;
    }

    public T with(String key, OblevikContext subContext) {
        // The constructor and with(OblevikContext) always install an AdhocContext, so this wrap
        // only takes effect when a subclass has assigned ctx some other context type.
        if (!usesAdhocContext()) {
            ctx = new AdhocContext(ctx);
        }
        this.ctx.with(key, subContext, true);
        return (T) this;
    }

    public String code() {
        return domObj.getCode();
    }

    public String name() {
        return domObj.getName();
    }

    protected void setStandardFields(OblevikContext ctx) {
        // These four keys are written each time a context is built, so every view, including
        // children created through all, one, parent and getChild, carries its own domain object's
        // identity.
        ctx.with(PATH_DOMAIN_CODE, domObj.getCode(), false);
        ctx.with(PATH_DOMAIN_TYPE, domObj.getTypeCode(), false);
        ctx.with(PATH_DOMAIN_NAME, domObj.getName(), false);
        ctx.with(PATH_DOMAIN_PATH, domObj.getCallPath(), false);
    }

    protected List<DomainObject> getChildren(String propertyCode) {
        return domObj.getChildren(propertyCode);
    }

    protected DomainObject getChild(String propertyCode, String code) {
        return domObj.getChild(propertyCode, code);
    }

    protected <C extends AbstractDom> C getChild(String property, Function<DomainObject, C> mapper) {
        return getChild(property, null, mapper);
    }

    /**
     * The mapped child is given a new context over this view's context through with(this.ctx);
     * null is returned when no child matches, whereas one throws.
     */
    protected <C extends AbstractDom> C getChild(String property, String code, Function<DomainObject, C> mapper) {
        DomainObject child = domObj.getChild(property, code);
        return child != null ? (C) mapper.apply(child).with(this.ctx) : null;
    }

    protected boolean hasChild(String propertyCode, String code) {
        return getChild(propertyCode, code) != null;
    }

    protected DomainObject getParent() {
        return domObj.getParent();
    }

    /**
     * One view per child, in the order getChildren returns them, each built by createDom so its
     * context wraps this view's context.
     */
    protected <R extends AbstractDom<R>> List<R> all(String childCode, Function<? super DomainObject, R> transform) {
        return getChildren(childCode)
                .stream()
                .map(childDomObj -> createDom(childDomObj, transform))
                .collect(Collectors.toList());
    }

    /**
     * Throws IllegalArgumentException naming the child code, the collection and this view's code
     * when the child is absent.
     */
    protected <R extends AbstractDom<R>> R one(String codeForChildren, String childCode, Function<? super DomainObject, R> transform) {
        DomainObject child = getChild(codeForChildren, childCode);
        if (child == null) {
            throw new IllegalArgumentException(String.format("Unable to find element %s in %s in %s", childCode, codeForChildren, code()));
        }
        return createDom(child, transform);
    }

    /**
     * Requires exactly one child: a null list and any size other than 1 both throw, e.g. two
     * children give "Wrong size 2".
     */
    protected <R extends AbstractDom<R>> R one(String codeForChildren, Function<? super DomainObject, R> transform) {
        List<DomainObject> children = getChildren(codeForChildren);
        if (children == null) {
            throw new IllegalArgumentException(String.format("Unable to find one element in %s in %s", codeForChildren, code()));
        }
        if (children.size() != 1) {
            throw new IllegalArgumentException(String.format("Unable to fetch one element in %s in %s. Wrong size %d", codeForChildren, code(), children.size()));
        }
        return createDom(getLastFrom(children), transform);
    }

    /**
     * Only reached after the size check in one, so the list has exactly one element and index size
     * - 1 is 0.
     */
    private DomainObject getLastFrom(List<DomainObject> children) {
        int maxSize = children.size();
        return children.get(maxSize - 1);
    }

    protected <R extends AbstractDom<R>> R parent(Function<? super DomainObject, R> transform) {
        return createDom(getParent(), transform);
    }

    /**
     * Throws IllegalArgumentException for a code the domain object does not define; a defined
     * attribute whose evaluation yields null returns EMPTY_PARAM_VALUE instead. Evaluation uses
     * the current ctx, so context values must be set before calling.
     */
    protected ParamValue getAttrValue(String code, Object... args) {
        if (!domObj.isAttrDefined(code)) {
            throw new IllegalArgumentException(String.format("cannot find attribute %s in the %s[%s]", code, domObj.getTypeCode(), domObj.getCode()));
        }
        ParamValue pv = domObj.getAttributeValue(null, code, ctx, args);
        return pv != null ? pv : EMPTY_PARAM_VALUE;
    }

    /**
     * The typed getters share one path: getAttrValue, then the first holder's raw value, then the
     * matching TypeConverter method.
     */
    protected String getAttrString(String code, Object... args) {
        return typeConverter.getString(valueObject(code, args));
    }

    protected boolean getAttrBoolean(String code, Object... functionArgs) {
        return typeConverter.getBoolean(valueObject(code, functionArgs));
    }

    protected BigDecimal getAttrDecimal(String code, Object... args) {
        return typeConverter.getDecimal(valueObject(code, args));
    }

    protected double getAttrNumber(String code, Object... args) {
        return typeConverter.getNumber(valueObject(code, args));
    }

    protected Integer getAttrInteger(String code, Object... args) {
        return typeConverter.getInteger(valueObject(code, args));
    }

    protected Long getAttrLong(String code, Object... args) {
        return typeConverter.getLong(valueObject(code, args));
    }

    protected Date getAttrDate(String code, Object... args) {
        return typeConverter.getDate(valueObject(code, args));
    }

    protected Object getAttrObject(String code, Object... args) {
        return valueObject(code, args);
    }

    protected <R> List<R> getAttrList(String code, Function<MultiValue, R> valueConverter, Object... args) {
        ParamValue pv = getAttrValue(code, args);
        return getAttrList(pv, valueConverter);
    }

    protected <R> Set<R> getAttrSet(String code, Function<MultiValue, R> valueConverter, Object... args) {
        ParamValue pv = getAttrValue(code, args);
        return getAttrSet(pv, valueConverter);
    }

    /**
     * Blank or null strings map to null; any other text must match a constant name exactly,
     * otherwise Enum.valueOf throws IllegalArgumentException, e.g. "gold" when the constant is
     * GOLD.
     */
    protected <R extends Enum<R>> R getAttrEnum(Class<R> enumType, String code, Object... args) {
        String strValue = getAttrString(code, args);
        return StringUtils.isBlank(strValue) ? null : Enum.valueOf(enumType, strValue);
    }

    /**
     * Each row of the attribute becomes one string taken from that row's first holder; further
     * holders in a row are ignored.
     */
    protected List<String> getAttrStringList(String code) {
        return getAttrList(code, mv -> typeConverter.getString(valueObject(mv)));
    }

    /**
     * Collectors.toSet merges duplicates, so three rows "A", "B", "A" give a two-element set.
     */
    protected Set<String> getAttrStringSet(String code) {
        return getAttrSet(code, mv -> typeConverter.getString(valueObject(mv)));
    }

    /**
     * Unlike getAttrValue, an undefined dynamic attribute does not throw: it and a null evaluation
     * both yield EMPTY_PARAM_VALUE.
     */
    protected ParamValue getDynamicAttrValue(String code, Object... args) {
        ParamValue pv = domObj.getDynamicAttribute(code) != null ? domObj.getDynamicAttribute(code).getValue(ctx, args) : null;
        return pv != null ? pv : EMPTY_PARAM_VALUE;
    }

    protected String getDynamicAttrString(String code, Object... args) {
        return typeConverter.getString(dynamicValueObject(code, args));
    }

    protected BigDecimal getDynamicAttrDecimal(String code, Object... args) {
        return typeConverter.getDecimal(dynamicValueObject(code, args));
    }

    protected double getDynamicAttrNumber(String code, Object... args) {
        return typeConverter.getNumber(dynamicValueObject(code, args));
    }

    protected Integer getDynamicAttrInteger(String code, Object... args) {
        return typeConverter.getInteger(dynamicValueObject(code, args));
    }

    protected Long getDynamicAttrLong(String code, Object... args) {
        return typeConverter.getLong(dynamicValueObject(code, args));
    }

    protected Date getDynamicAttrDate(String code, Object... args) {
        return typeConverter.getDate(dynamicValueObject(code, args));
    }

    protected boolean getDynamicAttrBoolean(String code, Object... args) {
        return typeConverter.getBoolean(dynamicValueObject(code, args));
    }

    protected Object getDynamicAttrObject(String code, Object... args) {
        return dynamicValueObject(code, args);
    }

    protected <R extends Enum<R>> R getDynamicAttrEnum(Class<R> enumType, String code, Object... args) {
        String strValue = getDynamicAttrString(code, args);
        return StringUtils.isBlank(strValue) ? null : Enum.valueOf(enumType, strValue);
    }

    protected <R> List<R> getDynamicAttrList(String code, Function<MultiValue, R> valueConverter, Object... args) {
        ParamValue pv = getDynamicAttrValue(code, args);
        return getAttrList(pv, valueConverter);
    }

    protected <R> Set<R> getDynamicAttrSet(String code, Function<MultiValue, R> valueConverter, Object... args) {
        ParamValue pv = getDynamicAttrValue(code, args);
        return getAttrSet(pv, valueConverter);
    }

    protected List<String> getDynamicAttrStringList(String code) {
        return getDynamicAttrList(code, mv -> typeConverter.getString(valueObject(mv)));
    }

    protected Set<String> getDynamicAttrStringSet(String code) {
        return getDynamicAttrSet(code, mv -> typeConverter.getString(valueObject(mv)));
    }

    /**
     * Walks the ParamValue sequentially, one MultiValue row at a time, and keeps the converted
     * rows in iteration order.
     */
    private <R> List<R> getAttrList(ParamValue pv, Function<MultiValue, R> valueConverter) {
        return StreamSupport.stream(pv.spliterator(), false)
                .map(valueConverter)
                .collect(Collectors.toList());
    }

    /**
     * Same as the list form but collected with toSet, so duplicates merge and iteration order is
     * not kept.
     */
    private <R> Set<R> getAttrSet(ParamValue pv, Function<MultiValue, R> valueConverter) {
        return StreamSupport.stream(pv.spliterator(), false)
                .map(valueConverter)
                .collect(Collectors.toSet());
    }

    /**
     * Resolves the attribute, then reads the value of its first holder; every typed getAttr method
     * goes through here.
     */
    private Object valueObject(String attrCode, Object... args) {
        ValueHolder holder = getAttrValue(attrCode, args).getHolder();
        return valueObject(holder);
    }

    private Object dynamicValueObject(String dynamicAttrCode, Object... args) {
        ValueHolder holder = getDynamicAttrValue(dynamicAttrCode, args).getHolder();
        return valueObject(holder);
    }

    /**
     * Reads position 0 only; used by the string list and set helpers.
     */
    private Object valueObject(MultiValue mv) {
        ValueHolder holder = mv.getHolder(0);
        return valueObject(holder);
    }

    /**
     * A missing holder becomes null, which is then handed to TypeConverter as is.
     */
    private Object valueObject(ValueHolder holder) {
        return holder != null ? holder.getValue() : null;
    }

    /**
     * The return value of with is ignored because it returns the same instance; the call replaces
     * the new view's default context with one wrapping this view's context.
     */
    private <R extends AbstractDom<R>> R createDom(DomainObject hyperDomainObject, Function<? super DomainObject, R> constr) {
        R dom = constr.apply(hyperDomainObject);
        dom.with(this.ctx);
        return dom;
    }

    private boolean usesAdhocContext() {
        return this.ctx instanceof AdhocContext;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("domObj", domObj)
            .append("ctx", ctx)
            .toString();
    }

}
