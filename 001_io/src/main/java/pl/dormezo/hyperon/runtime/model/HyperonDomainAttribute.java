/*
 * Wraps a domain attribute's stored data together with its owning domain object and an
 * AttributeValueProvider that evaluates it. getValue passes the attribute, context and arguments
 * to the provider and records the elapsed time in the domain profiler. Every typed accessor goes
 * through the private holder method, which calls getValue with no extra arguments and converts the
 * resulting ValueHolder using a shared TypeConverter. The descriptive getters forward to the
 * DomainAttributeDto.
 */
package pl.dormezo.hyperon.runtime.model;

import java.math.BigDecimal;
import java.util.Date;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.core.domain.AttributeValueProvider;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.hyperon.runtime.profiler.attribute.AttributeKey;
import pl.dormezo.hyperon.runtime.profiler.engine.AttributeEngineProfiler;

public class HyperonDomainAttribute {

    /**
     * A single converter instance is shared by all attributes, and it supplies the conversion
     * rules for every typed getter below.
     */
    private final static TypeConverter type = TypeConverter.getInstance();
    private final static AttributeEngineProfiler DOMAIN_PROFILER = AttributeEngineProfiler.DOMAIN;

    private final DomainAttributeDto attribute;
    private final HyperonDomainObject object;
    private final AttributeValueProvider valueProvider;

    public int getId() {
        return attribute.getId();
    }

    public String getCode() {
        return attribute.getCode();
    }

    public String getName() {
        return attribute.getName();
    }

    public String getDescription() {
        return attribute.getDescription();
    }

    public String getRawValue() {
        return attribute.getRawValue();
    }

    public Type getRawType() {
        return attribute.getRawType();
    }

    public HyperonDomainObjectType getDomainType() {
        return attribute.getDomainType();
    }

    public HyperonDomainObject getDomainObject() {
        return object;
    }

    public int getDomainObjectId() {
        return attribute.getDomainObjectId();
    }

    public String getType() {
        return attribute.getType();
    }

    public ParamValue getValue(ParamContext ctx, Object... args) {
        // Timing uses wall-clock milliseconds, so an evaluation that finishes within the same
        // millisecond is recorded with zero duration.
        long start = System.currentTimeMillis();
        try {
            return valueProvider.getValue(this, ctx, args);
        } finally {
            // This runs in finally, so a measure is recorded even when the provider throws. The
            // key pairs the owning object's path with the attribute code, so the object must be
            // non-null here.
            DOMAIN_PROFILER.addInvokeMeasure(new AttributeKey(object.getPath(), attribute.getCode()), start, System.currentTimeMillis());
        }
    }

    /**
     * Each typed getter triggers a fresh evaluation and a new profiler entry, so reading getString
     * and then getDecimal evaluates the attribute twice.
     */
    public String getString(HyperonContext ctx) {
        return type.getString(holder(ctx));
    }

    public BigDecimal getDecimal(HyperonContext ctx) {
        return type.getDecimal(holder(ctx));
    }

    public double getNumber(HyperonContext ctx) {
        return type.getNumber(holder(ctx));
    }

    public Integer getInteger(HyperonContext ctx) {
        return type.getInteger(holder(ctx));
    }

    public Long getLong(HyperonContext ctx) {
        return type.getLong(holder(ctx));
    }

    public Date getDate(HyperonContext ctx) {
        return type.getDate(holder(ctx));
    }

    public Boolean getBoolean(HyperonContext ctx) {
        return type.toBooleanHolder(holder(ctx)).getBoolean();
    }

    public ValueHolder getHolder(HyperonContext ctx) {
        return holder(ctx);
    }

    public double doubleValue(HyperonContext ctx){
        return type.getNumber(holder(ctx));
    }

    /**
     * Integer and long results go through toIntegerHolder, whereas getInteger and getLong use the
     * converter's direct methods.
     */
    public int intValue(HyperonContext ctx) {
        return type.toIntegerHolder(holder(ctx)).intValue();
    }

    public long longValue(HyperonContext ctx) {
        return type.toIntegerHolder(holder(ctx)).longValue();
    }

    public boolean booleanValue(HyperonContext ctx){
        return type.toBooleanHolder(holder(ctx)).booleanValue();
    }

    private ValueHolder holder(HyperonContext ctx) {
        // The HyperonContext is accepted as the ParamContext parameter, and the varargs list is
        // empty.
        return getValue(ctx).getHolder();
    }

    public String getDigest() {
        // The provider computes the digest from the raw type and raw value only, without
        // evaluating the attribute.
        return valueProvider.getDigest(attribute.getRawType(), attribute.getRawValue());
    }

    @Override
    public String toString() {
        return "HypDomainAttr[" + attribute.getCode() + ": " + attribute.getRawValue() + "]";
    }

    public HyperonDomainAttribute(DomainAttributeDto attribute, HyperonDomainObject object, AttributeValueProvider valueProvider) {
        this.attribute = attribute;
        this.object = object;
        this.valueProvider = valueProvider;
    }

    public DomainAttributeDto getAttribute() {
        return attribute;
    }

    public AttributeValueProvider getValueProvider() {
        return valueProvider;
    }
}
