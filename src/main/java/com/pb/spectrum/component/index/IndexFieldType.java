package com.pb.spectrum.component.index;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Type of an indexed field. value() is the Elasticsearch mapping type of the field.
 */
@XmlType(name = "IndexFieldType")
@XmlEnum
public enum IndexFieldType {
	/**
	 * Only text fields get an analyzer in the mapping.
	 */
	STRING("text"),
	INTEGER("integer"),
	LONG("long"),
	FLOAT("float"),
	DOUBLE("double");

	private final String value;

	IndexFieldType(String value) {
		this.value = value;
	}

	/**
	 * Sent as the mapping type, so changing a value changes the mappings of new indexes.
	 */
	public String value() {
		return value;
	}
}
