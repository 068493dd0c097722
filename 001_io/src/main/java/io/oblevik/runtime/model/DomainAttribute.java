/*
 * Wraps one attribute of a domain object, pairing its stored data with a provider that computes
 * its runtime value. Plain getters pass straight through to the stored DTO. getValue asks the
 * provider for a value and records the call time in the domain profiler. Every typed accessor
 * reads through that same path and then converts the result with a shared converter.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.profiler.attribute.AttributeKey;
import io.oblevik.runtime.profiler.engine.AttributeEngineProfiler;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generated constructor takes attribute, object and valueProvider in field order, and the
 * static fields are not part of it.
 */
@AllArgsConstructor
public class DomainAttribute {

    private static final TypeConverter type = TypeConverter.getInstance();

    private static final AttributeEngineProfiler DOMAIN_PROFILER = AttributeEngineProfiler.DOMAIN;

    @Getter
    private final DomainAttributeDto attribute;
    private final DomainObject object;
    @Getter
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

    public DomainObjectType getDomainType() {
        return attribute.getDomainType();
    }

    public DomainObject getDomainObject() {
        return object;
    }

    public int getDomainObjectId() {
        return attribute.getDomainObjectId();
    }

    public String getType() {
        return attribute.getType();
    }

    /**
     * Timing is recorded in finally, so a call that throws is still measured; the key combines the
     * owning object's path and this attribute's code.
     */
    public ParamValue getValue(ParamContext ctx, Object... args) {
        long start = System.currentTimeMillis();
        try {
            return valueProvider.getValue(this, ctx, args);
        } finally {
            DOMAIN_PROFILER.addInvokeMeasure(new AttributeKey(object.getPath(), attribute.getCode()), start, System.currentTimeMillis());
        }
    }

    public String getString(OblevikContext ctx) {
        return type.getString(holder(ctx));
    }

    public BigDecimal getDecimal(OblevikContext ctx) {
        return type.getDecimal(holder(ctx));
    }

    public double getNumber(OblevikContext ctx) {
        return type.getNumber(holder(ctx));
    }

    public Integer getInteger(OblevikContext ctx) {
        return type.getInteger(holder(ctx));
    }

    public Long getLong(OblevikContext ctx) {
        return type.getLong(holder(ctx));
    }

    public Date getDate(OblevikContext ctx) {
        return type.getDate(holder(ctx));
    }

    public Boolean getBoolean(OblevikContext ctx) {
        return type.toBooleanHolder(holder(ctx)).getBoolean();
    }

    public ValueHolder getHolder(OblevikContext ctx) {
        return holder(ctx);
    }

    /**
     * Applies the same conversion as getNumber and returns a primitive double.
     */
    public double doubleValue(OblevikContext ctx) {
        return type.getNumber(holder(ctx));
    }

    public int intValue(OblevikContext ctx) {
        return type.toIntegerHolder(holder(ctx)).intValue();
    }

    public long longValue(OblevikContext ctx) {
        return type.toIntegerHolder(holder(ctx)).longValue();
    }

    /**
     * Unlike getBoolean, which returns the boxed holder value, this unboxes through booleanValue.
     */
    public boolean booleanValue(OblevikContext ctx) {
        return type.toBooleanHolder(holder(ctx)).booleanValue();
    }

    /**
     * Calls getValue with no extra arguments, so each typed accessor triggers a fresh provider
     * lookup and a separate profiler entry; reading the same attribute as two types means two
     * evaluations.
     */
    private ValueHolder holder(OblevikContext ctx) {
        ParamValue pv = getValue(ctx);
        return pv != null ? pv.getHolder() : null;
    }

    /**
     * Built from the raw type and raw value only, so it does not depend on any context.
     */
    public String getDigest() {
        return valueProvider.getDigest(attribute.getRawType(), attribute.getRawValue());
    }

    @Override
    public String toString() {
        return  "HypDomainAttr[" + attribute.getCode() + ": " + attribute.getRawValue() + "]";
    }

}
