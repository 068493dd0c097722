/*
 * JAXB-bound holder for the Tags XML complex type. Field access maps the tagName list to repeated
 * elements. The list is created lazily on first read, so callers fill and read it only through the
 * getter.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java class for the Tags complex type, holding a list of tag names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="Tags", propOrder={"tagName"})
public class Tags implements Serializable {

// A fixed serial version keeps serialized instances readable as long as this value stays
// unchanged.
@Serial
private static final long serialVersionUID = 100L;

protected List<String> tagName;

/**
 * Gets the value of the tagName property.
 *
 * <p>
 * This accessor method returns a reference to the live list, not a snapshot.
 * Therefore any modification you make to the returned list will be present
 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
 * for the tagName property.
 *
 * <p>
 * For example, to add a new item, do as follows:
 * <pre>
 * getTagName().add(newItem);
 * </pre>
 *
 *
 * <p>
 * Objects of the following type(s) are allowed in the list
 * {@link String }
 *
 *
 */
public List<String> getTagName() {
	// The field stays null until the first call, so every caller, including JAXB population
	// through the getter, gets one shared list.
	if (tagName == null) {
		tagName = new ArrayList<>();
	}
	return this.tagName;
}

}
