/*
 * Enumerates function namespace codes; each constant carries its lowercase code and prints as that
 * code, so MATH renders as "math".
 */
package io.oblevik.runtime.constants;

public enum FunctionCode {

    LOG("log"), STR("str"), UTIL("util"), MATH("math"), DATE("date"), TYPE("type"), OBLEVIK("oblevik"), HYPERON(
            "hyperon"), MPP("mpp"), DOMAIN("domain"), LIFE("life");

    private final String code;

    FunctionCode(final String code) {
        this.code = code;
    }

    public String code() {
        return this.code;
    }

    public String toString() {
        return this.code();
    }

}
