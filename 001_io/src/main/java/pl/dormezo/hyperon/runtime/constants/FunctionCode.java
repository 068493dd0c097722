/*
 * Named function-group codes; code() and toString() both return the lower-case string, so MATH
 * prints as "math".
 */
package pl.dormezo.hyperon.runtime.constants;

public enum FunctionCode {

    LOG("log"),
    STR("str"),
    UTIL("util"),
    MATH("math"),
    DATE("date"),
    TYPE("type"),
    OBLEVIK("oblevik"),
    HYPERON("hyperon"),
    MPP("mpp"),
    DOMAIN("domain"),
    LIFE("life");

    private final String code;

    FunctionCode(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    @Override
    public String toString() {
        return code();
    }
}
