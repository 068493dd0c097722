package io.oblevik.runtime.model;

import lombok.Value;

/**
 * An open work session of a user, in which domain elements were copied.
 */
@Value
public class OpenSession {

    int id;
    String userName;

}
