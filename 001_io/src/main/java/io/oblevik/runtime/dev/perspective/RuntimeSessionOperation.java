/*
 * Lists the kinds of change a dev session element can record.
 */
package io.oblevik.runtime.dev.perspective;

public enum RuntimeSessionOperation {
    
    CREATE, UPDATE, DELETE;
    
}
