package com.pb.spectrum.component.api.index.elasticsearch.document;

import java.util.List;
import java.util.Map;

/**
 * Records to write to an index in one bulk request. The mode is a write mode name: DELETE removes
 * by key, UPDATE_OR_APPEND merges into the record with the same key or adds it, any other mode
 * writes the whole record. The key of a record is the value of its primary key field.
 */
public class CreateRequest {
	private final String index;
	private final List<Map<String, Object>> records;
	/**
	 * When this is null, or a record lacks a value for it, Elasticsearch chooses that record's id.
	 */
	private final String primaryKey;
	private final String mode;
	/**
	 * Null means every dot in a field name is replaced. Set it to reuse names already stored in
	 * the index.
	 */
	private Map<String, String> dotFieldsMap;

	/**
	 * The type is not kept; Elasticsearch 7 writes go to the index alone.
	 */
	public CreateRequest(String index, String type, List<Map<String, Object>> records, String primaryKey, String mode) {
		this.index = index;
		this.records = records;
		this.primaryKey = primaryKey;
		this.mode = mode;
	}

	public String getIndex() {
		return index;
	}

	public List<Map<String, Object>> getRecords() {
		return records;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public String getMode() {
		return mode;
	}

	/** Dotted field names mapped to the names they are stored under. */
	public Map<String, String> getDotFieldsMap() {
		return dotFieldsMap;
	}

	public void setDotFieldsMap(Map<String, String> dotFieldsMap) {
		this.dotFieldsMap = dotFieldsMap;
	}
}
