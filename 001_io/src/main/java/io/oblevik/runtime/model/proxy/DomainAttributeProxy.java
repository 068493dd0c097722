/*
 * Copies an existing attribute's attribute and value provider onto a different owning domain
 * object.
 */
package io.oblevik.runtime.model.proxy;

import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;

public class DomainAttributeProxy extends DomainAttribute {

    public DomainAttributeProxy(DomainAttribute domAttr, DomainObject domObj) {
        super(domAttr.getAttribute(), domObj, domAttr.getValueProvider());
    }

}
