/*
 * Enumerates the kinds of reference an attribute value can point to, bound to XML by constant
 * name.
 */
package pl.dormezo.mpp.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "AttributeValueType")
@XmlEnum
public enum AttributeValueType {

  FUNCTION, UTIL_FUNCTION, PARAMETER, LITERAL;

  public String value() {
    return name();
  }

  /**
   * valueOf is case-sensitive and throws IllegalArgumentException for any text that is not exactly
   * a constant name.
   */
  public static AttributeValueType fromValue(String v) {
    return valueOf(v);
  }

}
