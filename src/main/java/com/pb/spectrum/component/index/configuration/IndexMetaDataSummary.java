/*
 * Serializable, JAXB-bound value holding an index's name, type, record count and validity flag, as
 * returned by the index listing endpoint. With field access, all four fields are bound, including
 * isValid, which has no getter. The no-argument constructor exists for JAXB.
 */
package com.pb.spectrum.component.index.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexMetaDataSummary implements Serializable {

	private String indexName;
	private String indexType;
	private long recordCount;
	private boolean isValid;

	public IndexMetaDataSummary() {
		// jaxb
	}

	public IndexMetaDataSummary(String indexName, String indexType,
			long recordCount, boolean isValid) {
		super();
		this.indexName = indexName;
		this.indexType = indexType;
		this.recordCount = recordCount;
		this.isValid = isValid;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getIndexType() {
		return indexType;
	}

	public long getRecordCount() {
		return recordCount;
	}

}
