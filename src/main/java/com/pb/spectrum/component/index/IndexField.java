package com.pb.spectrum.component.index;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to specify the indexed fields details.
 * Configure the indexing strategy of field.
 *
 */
@XmlRootElement
@XmlType(name="IndexField")
public class IndexField implements Serializable{

	private String name;
	private String indexFieldName;
	/**
	 * New fields are analyzed but not stored unless told otherwise, and use the Standard analyzer.
	 */
	private boolean isAnalyzed = true;
	private boolean isStored = false;
	private IndexFieldType type;
	private String fieldAnalyzer= "Standard";
	

	public IndexField(){
		
	}
	
	/**
	 * 
	 * @param name name of the field
	 * @param indexFieldName name of the field in Index
	 * @param isAnalyzed true if the field is analyzed
	 * @param isStored true if the field is stored
	 * @param type type of the field
	 */
	public IndexField(String name, String indexFieldName, boolean isAnalyzed, boolean isStored, IndexFieldType type) {
		// This constructor keeps the default Standard analyzer.
		this.name = name;
		this.indexFieldName = indexFieldName;
		this.isAnalyzed = isAnalyzed;
		this.isStored = isStored;
		this.type = type;
	}
	
	public IndexField(String name, String indexFieldName, boolean isAnalyzed, boolean isStored, IndexFieldType type,String fieldanalyzer) {
		this.name = name;
		this.indexFieldName = indexFieldName;
		this.isAnalyzed = isAnalyzed;
		this.isStored = isStored;
		this.fieldAnalyzer=fieldanalyzer;
		this.type = type;
		
	}
	
	/**
	 * Copies values only. The new field is equal to the source, since equals compares every one of
	 * these properties.
	 */
	public IndexField( IndexField indexField){ // Copy constructor
		this(indexField.getName(), indexField.getIndexFieldName(), indexField.isAnalyzed, indexField.isStored, indexField.getType(), indexField.getFieldanalyzer());
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the isAnalyzed
	 */
	public boolean isAnalyzed() {
		return isAnalyzed;
	}

	/**
	 * @param isAnalyzed the isAnalyzed to set
	 */
	public void setAnalyzed(boolean isAnalyzed) {
		this.isAnalyzed = isAnalyzed;
	}

	/**
	 * @return the indexFieldName
	 */
	public String getIndexFieldName() {
		return indexFieldName;
	}

	/**
	 * @param indexFieldName the indexFieldName to set
	 */
	public void setIndexFieldName(String indexFieldName) {
		this.indexFieldName = indexFieldName;
	}

	/**
	 * @return the isStored
	 */
	public boolean isStored() {
		return isStored;
	}

	/**
	 * @param isStored the isStored to set
	 */
	public void setStored(boolean isStored) {
		this.isStored = isStored;
	}

	/**
	 * @return the type
	 */
	public IndexFieldType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(IndexFieldType type) {
		this.type = type;
	}
	/**
	 * @return the fieldanalyzer
	 */
	public String getFieldanalyzer() {
		return fieldAnalyzer;
	}

	/**
	 * @param fieldanalyzer the fieldanalyzer to set
	 */
	public void setFieldanalyzer(String fieldanalyzer) {
		this.fieldAnalyzer = fieldanalyzer;
	}
	
	

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
		+ ((fieldAnalyzer == null) ? 0 : fieldAnalyzer.hashCode());
		result = prime * result
		+ ((indexFieldName == null) ? 0 : indexFieldName.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isAnalyzed ? 1231 : 1237);
		result = prime * result + (isStored ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// The type and analyzer take part in equality, so two fields with the same names but
		// different analyzers are distinct in containsAll checks.
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IndexField other = (IndexField) obj;
		if (fieldAnalyzer == null) {
			if (other.fieldAnalyzer != null)
				return false;
		} else if (!fieldAnalyzer.equals(other.fieldAnalyzer))
			return false;
		if (indexFieldName == null) {
			if (other.indexFieldName != null)
				return false;
		} else if (!indexFieldName.equals(other.indexFieldName))
			return false;
		if (isAnalyzed != other.isAnalyzed)
			return false;
		if (isStored != other.isStored)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
	
	
}
