/*
 * Immutable tag with an id, name, description, active flag and access-control flag, built through
 * the all-arguments constructor.
 */
package io.oblevik.runtime.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Tag {

    private final int id;
    private final String name;
    private final String description;
    private final boolean active;
    private final boolean accessControl;
}
