/*
 * Persisted and XML-bound description of one search index, adding an index provider name to the
 * builder configuration it extends. The copying constructor picks the provider from
 * ElasticSearchConfig: ELASTIC_SEARCH when the provider is not the default, LUCENE_4_4_0
 * otherwise. The other constructors keep the field's ELASTIC_SEARCH default or set the provider
 * explicitly.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@NodeEntity(name = "amm_index_metadata")
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexMetadata extends IndexBuilderConfiguration {

	@Property
	private String indexProvider = "ELASTIC_SEARCH";

	public IndexMetadata() {
		super();
	}

	public IndexMetadata(String indexProvider, String indexName, List<IndexField> indexFields, String analyzerName, int persistenceModel,
			String indexDirPath) {
		super();
		this.indexProvider = indexProvider;
		this.indexName = indexName;
		this.indexFields = indexFields;
		this.analyzerName = analyzerName;
		this.persistenceModel = persistenceModel;
		this.indexDirPath = indexDirPath;
	}

	public IndexMetadata(IndexBuilderConfiguration indexBuilderConfiguration) {
		super(indexBuilderConfiguration);
		if (!ElasticSearchConfig.isIndexProviderDefault())
		{
			this.indexProvider = "ELASTIC_SEARCH";
		}
		else
		{
			// default lucene
			this.indexProvider = "LUCENE_4_4_0";
		}
	}

	public String getIndexProvider() {
		return indexProvider;
	}

	public void setIndexProvider(String indexProvider) {
		this.indexProvider = indexProvider;
	}

	/**
	 * Reports a change when name, analyzer, directory path or persistence model differ, or when
	 * the field lists differ in size or this list lacks any new field. The provider is not
	 * compared. Equal sizes plus containsAll treat [a,b] and [b,a] as unchanged. This object's
	 * name, analyzer and path must be non-null.
	 */
	public boolean isIndexMetadataChanged(IndexBuilderConfiguration configuration) {
		boolean isChanged = false;
		List<IndexField> newIndexFields = configuration.getIndexFields();
		if (!indexName.equals(configuration.getIndexName()) || !analyzerName.equals(configuration.getAnalyzerName()) || !indexDirPath.equals(configuration.getIndexDirPath())
				|| persistenceModel != configuration.getPersistenceModel() || indexFields.size() != newIndexFields.size()
				|| !indexFields.containsAll(newIndexFields))
		{
			isChanged = true;
		}
		return isChanged;
	}
}
