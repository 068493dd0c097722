package io.oblevik.runtime.marshaller;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Stored form of a reference: the id of the referenced entity and the entity and property that
 * hold the reference.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ExpRef {

    private long id;
    private long ownerId;
    private String ownerPropertyName;

}
