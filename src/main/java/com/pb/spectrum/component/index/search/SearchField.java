package com.pb.spectrum.component.index.search;

import com.pb.spectrum.component.index.IndexFieldType;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class denotes a field used for searching content within an index
 * A field must have a name and a type.
 */
@XmlRootElement
@XmlType(name = "SearchField")
public class SearchField {
    private String name;
    /**
     * Defaults to STRING, so a field whose type is absent from the XML stays a string field.
     */
    private IndexFieldType type = IndexFieldType.STRING;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public IndexFieldType getType() {
        return type;
    }

    public void setType(IndexFieldType type) {
        this.type = type;
    }

}
