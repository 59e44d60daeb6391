package com.pb.spectrum.component.index.search;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class denotes a field used to display output:
 * a stored index field and the stage field it maps to.
 */
@XmlRootElement
@XmlType(name = "OutputField")
public class OutputField {
    /**
     * The stored index field is read and written to the stage field, whose name may differ.
     */
    private SearchField storedField;
    private SearchField stageField;

    public SearchField getStoredField() {
        return storedField;
    }

    public void setStoredField(SearchField storedField) {
        this.storedField = storedField;
    }

    public SearchField getStageField() {
        return stageField;
    }

    public void setStageField(SearchField stageField) {
        this.stageField = stageField;
    }

}
