/*
 * Describes a character column by its name and an optional length range; the name is bound as an
 * XML attribute.
 */
package de.dalrolia.aim.controller.master.convert;

import javax.xml.bind.annotation.XmlAttribute;

public class CharColumnDescription implements IColumnDescription {
  private String name;
  private Integer range;

  public void setName(String name){
    this.name = name;
  }


  public CharColumnDescription() {
  }

  public CharColumnDescription(String columnName) {
    this.name =columnName;
  }


   public void setRange(Integer range){
    this.range = range;
  }

  @XmlAttribute
  public String getName(){
    return name;
  }

  public Integer getRange(){
    return range;
  }

  /**
   * A range of 20 gives "Char (20)", and no range gives "Char".
   */
  public String toString(){
    if(range == null){
      return "Char";
    }else{
      return "Char ("+range+")";
    }
  }

}
