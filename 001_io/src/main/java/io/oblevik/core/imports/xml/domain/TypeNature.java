/*
 * JAXB enum whose XML values are the constant names; fromValue delegates to valueOf, so the match
 * is exact and case-sensitive.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TypeNature.
 *
 */
@XmlType(name = "TypeNature")
@XmlEnum
public enum TypeNature {

	PRODUCT,
	COVER,
	INSURANCE_OBJECT,
	COMPLEX_COVER;

	public String value() {
		return name();
	}

	public static TypeNature fromValue(String v) {
		return valueOf(v);
	}

}
