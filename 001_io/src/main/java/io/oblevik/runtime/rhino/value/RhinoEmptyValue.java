/*
 * Represents a matrix with no rows whose row and cell lookups answer null instead of failing. It
 * uses the no-argument RhinoParamValue constructor, so the inherited row array is empty. Each row
 * and cell getter overridden here returns null, where the base class would throw
 * InvalidRowIndexException from row(int). Inherited methods still see the empty array, so isEmpty
 * and isBlank give true and unwrap gives an EmptyParamValue.
 */
package io.oblevik.runtime.rhino.value;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Empty matrix that has its size equal to {@code 0}.
 *
 * @see RhinoParamValue
 */
public class RhinoEmptyValue extends RhinoParamValue {

    /**
     * Immutable empty list shared by rows() and iterator(), so callers cannot add rows through it
     * and no list is built per call.
     */
    private static final List<RhinoMultiValue> ROWS = Collections.emptyList();

    /**
     * Single shared instance; the class has no instance fields, so one object serves every caller.
     */
    public static final RhinoEmptyValue INSTANCE = new RhinoEmptyValue();

    /**
     * Returns null for any index, negative ones included, instead of throwing as the base row(int)
     * does.
     */
    @Override
    public RhinoMultiValue row(int rowNo) {
        return null;
    }

    @Override
    public RhinoMultiValue row() {
        return null;
    }

    @Override
    public List<RhinoMultiValue> rows() {
        return ROWS;
    }

    /**
     * The base getters dereference the result of row(rowNo) or row(), which is null here, so each
     * getter is overridden to return null directly.
     */
    @Override
    public ValueHolder getHolder(int rowNo, int colNo) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, int colNo) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, int colNo, Class<T> clazz) {
        return null;
    }

    @Override
    public ValueHolder getHolder(int rowNo, String name) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, String name) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, String name, Class<T> clazz) {
        return null;
    }

    @Override
    public ValueHolder getHolder(int colNo) {
        return null;
    }

    @Override
    public <T> T get(int colNo) {
        return null;
    }

    @Override
    public <T> T get(int colNo, Class<T> clazz) {
        return null;
    }

    @Override
    public ValueHolder getHolder(String name) {
        return null;
    }

    @Override
    public <T> T get(String name) {
        return null;
    }

    @Override
    public <T> T get(String name, Class<T> clazz) {
        return null;
    }

    @Override
    public String getString(String name) {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(int position) {
        return null;
    }

    @Override
    public Date getDate(String name) {
        return null;
    }

    @Override
    public Date getDate(int position) {
        return null;
    }

    @Override
    public Integer getInteger(String name) {
        return null;
    }

    @Override
    public Integer getInteger(int position) {
        return null;
    }

    @Override
    public ValueHolder getHolder() {
        return null;
    }

    @Override
    public <T> T get() {
        return null;
    }

    @Override
    public String getString() {
        return null;
    }

    @Override
    public String getString(int position) {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return null;
    }

    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public Integer getInteger() {
        return null;
    }

    /**
     * Agrees with the empty base array, so the inherited isEmpty() and unwrap() both treat this
     * object as empty.
     */
    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator<RhinoMultiValue> iterator() {
        return ROWS.iterator();
    }
}
