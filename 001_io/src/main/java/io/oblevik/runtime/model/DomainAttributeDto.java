package io.oblevik.runtime.model;

import lombok.Data;

/**
 * Raw attribute of a domain element as read from the data source, before it is wrapped by
 * {@link DomainAttribute}.
 */
@Data
public class DomainAttributeDto {

    private final int id;
    private final int domainObjectId;
    private final String code;
    private String name;
    private String description;
    private String type;
    private String rawValue;
    private Type rawType;
    private DomainObjectType domainType;

}
