/*
 * Reports an attribute name that the builtin described by src does not accept; the parent class
 * stores the attribute name.
 */
package de.dalrolia.aim.controller.master.builtin;

public class UnknownAttributeException extends UnknownBuiltinException {
  private String src;

  public UnknownAttributeException(String src, String attrName) {
    super(attrName);
    this.src=src;
  }

  @Override
  public String getMessage() {
    return "unknown Attribute "+getName()+" for "+src;
  }
}
