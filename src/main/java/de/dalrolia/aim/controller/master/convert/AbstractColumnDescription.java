/*
 * Describes a table column by its name alone; the name is bound as an XML attribute and can be
 * given through the constructor or the setter.
 */
package de.dalrolia.aim.controller.master.convert;

import javax.xml.bind.annotation.XmlAttribute;

public class AbstractColumnDescription implements IColumnDescription {

  private String name;

  public void setName(String name) {
    this.name = name;
  }

  public AbstractColumnDescription() {

  }

  public AbstractColumnDescription(String columnName) {
    this.name = columnName;
  }

  @XmlAttribute
  public String getName() {
    return name;
  }
}
