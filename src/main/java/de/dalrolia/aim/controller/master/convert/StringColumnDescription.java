/*
 * JAXB-bound description of a string column with a name attribute and an optional maxlength
 * element. toString gives "String", or "String (40)" with a length of 40.
 */
package de.dalrolia.aim.controller.master.convert;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * StringColumnDescription to support "XmlElement" convert to/from XML
 * Description.
 */
public class StringColumnDescription implements IColumnDescription {
    private String name;
    /**
     * Null means no length was set, as for a column created only by name.
     */
    private Integer maxlength = null;

    // standard constructor needed for unmarshaller ... do no delete
    public StringColumnDescription() {
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * SqlHandler uses this constructor and sets the maximum length afterwards through
     * setMaxlength.
     */
    public StringColumnDescription(String columnName) {
        name = columnName;
    }

    public void setMaxlength(Integer maxlength) {
        this.maxlength = maxlength;
    }

    @Override
    @XmlAttribute
    public String getName() {
        return name;
    }

    @XmlElement
    public Integer getMaxlength() {
        return maxlength;
    }

    @Override
    public String toString() {
        if (maxlength == null)
            return "String"; //$NON-NLS-1$
        else
            return "String (" + maxlength + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
