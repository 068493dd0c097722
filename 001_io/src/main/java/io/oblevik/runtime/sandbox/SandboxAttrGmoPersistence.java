package io.oblevik.runtime.sandbox;

public enum SandboxAttrGmoPersistence {

    NO,             // this attribute is not managed by Oblevik at all (ex. ids, obsolete ones)
    YES,            // attribute is managed by Oblevik
    GENERIC,        // generic property handler will be used (DB column name == attr name, attr type == col type)
    DB_COLUMN;      // property is bound to a DB column (with opt. mapping)


    /**
     * Null is written as NO, so code() and from() agree on the absent case.
     */
    public static String code(SandboxAttrGmoPersistence value) {
        return value != null ? value.name() : NO.name();
    }

    public static SandboxAttrGmoPersistence from(String code) {
        // Matching ignores case, so "generic" is accepted; any unknown code throws
        // IllegalArgumentException.
        return code != null ? valueOf(code.toUpperCase()) : NO;
    }

    public static boolean isGmoManaged(SandboxAttrGmoPersistence value) {
        return value == YES || value == GENERIC || value == DB_COLUMN;
    }

    public static boolean isGmoManaged(String code) {
        return isGmoManaged(from(code));
    }
}
