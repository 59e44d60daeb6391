/*
 * Manages index metadata records on top of IndexMetadataEntityManager. Before each create, update,
 * read or delete it checks permissions on the "AMM.Search Index Management" entity type, and it
 * keeps that type's per-index controlled entities in step with the stored records. initialize must
 * run first to register the entity type and its four permissions. Creation stamps the provider
 * chosen by ElasticSearchConfig, and updates to Elasticsearch-backed indexes push mapping changes
 * before saving. Deletion runs in two steps that share the indexProvider field: deleteMetadata
 * records the index's provider, and deleteIndex then uses it to decide on a cluster delete event.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.component.index.IndexPoolableObjectPublisher;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.configuration.persistence.IndexMetadataEntityManager;
import com.pb.spectrum.component.index.configuration.persistence.IndexMetadataPersistenceException;
import com.pb.spectrum.component.index.es.ESAdminClientBean;
import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexMetadataManagerImpl implements IndexMetadataManager {

	private static final Log log = LogFactory.getLog(IndexMetadataManager.class);
	private IndexMetadataEntityManager indexMetadataEntityManager;
	private IndexRuntimePublisher indexRuntimePublisher;
	private ProductSecurityManager securityManager;
	private ESAdminClientBean adminClient;
	private IndexPoolableObjectPublisher indexPoolableObjectPublisher;
	private PlatformInfo platformInfo; 

	/**
	 * Holds the provider of the index most recently examined by deleteMetadata, and deleteIndex
	 * reads it. The two calls must therefore run for the same index in that order, as
	 * deleteIndexAndMetadata does. The value is shared by all calls on this instance.
	 */
	private String indexProvider = "ELASTIC_SEARCH";
	private final static String AMM_SEARCH_INDEX_MANAGEMENT = "AMM.Search Index Management";
	private final static String LUCENE_4_4_0 = "LUCENE_4_4_0";
	private final static String ELASTIC_SEARCH = "ELASTIC_SEARCH";
	

	public void setIndexMetadataEntityManager(IndexMetadataEntityManager indexMetadataEntityManager) {
		this.indexMetadataEntityManager = indexMetadataEntityManager;
	}

	public void setIndexRuntimePublisher(IndexRuntimePublisher indexRuntimePublisher) {
		this.indexRuntimePublisher = indexRuntimePublisher;
	}

	public void setIndexPoolableObjectPublisher(IndexPoolableObjectPublisher indexPoolableObjectPublisher) {
		this.indexPoolableObjectPublisher = indexPoolableObjectPublisher;
	}

	public void setSecurityManager(ProductSecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public void setAdminClient(ESAdminClientBean adminClient) {
		this.adminClient = adminClient;
	}

	public void setPlatformInfo(PlatformInfo platformInfo) {
		this.platformInfo = platformInfo;
	}



	public void initialize() throws IndexMetadataException {
		try {
			// Registers the controlled entity type so that later checkPermission,
			// createControlledEntity and filterCollection calls can refer to it. Any failure is
			// wrapped as IndexMetadataException.
			securityManager.registerControlledEntityType(AMM_SEARCH_INDEX_MANAGEMENT, new ProductSecurityPermission[] {
					ProductSecurityPermission.READ, ProductSecurityPermission.CREATE,
					ProductSecurityPermission.WRITE, ProductSecurityPermission.DELETE });
		} catch (Exception e) {
			throw new IndexMetadataException(e);
		}
	}

	@Override
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException {
		try {

			// The permission is checked before anything is stored, so a denied caller leaves no
			// record behind.
			this.securityManager.checkPermission(indexMetadata.getIndexName(), AMM_SEARCH_INDEX_MANAGEMENT,
					ProductSecurityPermission.CREATE);
			// Any provider set by the caller is overwritten. When the configured provider is not
			// the default the index is Elasticsearch-backed; otherwise it is Lucene 4.4.0.
			if (!ElasticSearchConfig.isIndexProviderDefault()) {
				indexMetadata.setIndexProvider(ELASTIC_SEARCH);
			} else {
				indexMetadata.setIndexProvider(LUCENE_4_4_0);
			}
			indexMetadata = indexMetadataEntityManager.createIndexMetadata(indexMetadata);

			// The controlled entity is created only after persisting returns, so a name the entity
			// manager rejects as a duplicate gets no second entity.
			this.securityManager.createControlledEntity(AMM_SEARCH_INDEX_MANAGEMENT, indexMetadata.getIndexName());

			return indexMetadata;
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}

	}

	@Override
	public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException {
		try {
			this.securityManager.checkPermission(indexMetadata.getIndexName(), AMM_SEARCH_INDEX_MANAGEMENT,
					ProductSecurityPermission.WRITE);
			// Only Elasticsearch indexes need mapping changes, compared case-insensitively. The
			// stored copy is read before the update overwrites it, so the publisher receives both
			// the old and the new definitions.
			if (ELASTIC_SEARCH.equalsIgnoreCase(indexMetadata.getIndexProvider())) {
				IndexMetadata storedUnchangedIndex = indexMetadataEntityManager.getIndexMetadata(indexMetadata.getIndexName());
				boolean isMappingUpdated = indexRuntimePublisher.updateElasticMapping(indexMetadata, storedUnchangedIndex);
				if (!isMappingUpdated) {
					// A failed mapping update stops here, before the record is saved, so the
					// stored metadata is left as it was.
					throw new IndexMetadataException("Error updating elastic mappings, please refer server logs");
				}
			}
			indexMetadataEntityManager.updateIndexMetadata(indexMetadata);
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}

	@Override
	public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException {
		try {
			Collection<IndexMetadata> indexMetadataList = indexMetadataEntityManager.listIndexMetadata();
			// The collection returned is the one passed to filterCollection. Each item's id for
			// the READ check is its index name.
			this.securityManager.filterCollection(indexMetadataList, AMM_SEARCH_INDEX_MANAGEMENT, ProductSecurityPermission.READ, (IdRetrievalStrategy & Serializable) obj -> ((IndexMetadata) obj).getIndexName());
			return indexMetadataList;
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}

	@Override
	public Collection<String> listIndexNames() throws IndexMetadataException {
		try {
			Collection<String> indexNames = new ArrayList<String>();
			// Goes through listIndexMetadata, so only names the caller may READ are returned.
			Collection<IndexMetadata> indexMetadataList = listIndexMetadata();
			for (IndexMetadata indexMetadata : indexMetadataList) {
				indexNames.add(indexMetadata.getIndexName());
			}
			return indexNames;
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}

	@Override
	public IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException {
		try {
			// The READ check runs only when a record exists, so an unknown name returns null
			// without any permission check. The record is then looked up a second time for the
			// result.
			if (indexMetadataEntityManager.getIndexMetadata(indexName) != null) {
				this.securityManager.checkPermission(indexName, AMM_SEARCH_INDEX_MANAGEMENT,
						ProductSecurityPermission.READ);
			}
			return indexMetadataEntityManager.getIndexMetadata(indexName);
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}

	@Override
	public void deleteMetadata(String indexName) throws IndexMetadataException {

		try {
			// DELETE is checked first. The getIndexMetadata call that follows also requires READ
			// on the same index.
			this.securityManager.checkPermission(indexName, AMM_SEARCH_INDEX_MANAGEMENT,
					ProductSecurityPermission.DELETE);
			IndexMetadata  indexMetadata = this.getIndexMetadata(indexName);

			// An unknown name raises an unchecked exception, which deleteIndexAndMetadata turns
			// into response code 2.
			if(indexMetadata == null )
				throw new RuntimeException();

			indexProvider = indexMetadata.getIndexProvider();

			// If the index data is missing, only the record is removed. Otherwise the entity
			// manager disposes of the index and then removes the record.
			if( !checkIfIndexExist(indexName, indexMetadata)){
				indexMetadataEntityManager.deleteIndexMetadataData(indexName);
				log.info("Index doesn't exist or corrupt. Removed the Index Metadata for Index : " + indexName);
			}else
			{
				indexMetadataEntityManager.deleteIndexAndMetadata(indexName);
			}

			log.debug("Deleted the associated metadata for : " + indexName);
			this.securityManager.deleteControlledEntity(AMM_SEARCH_INDEX_MANAGEMENT, indexName);

		} catch (IndexerException | IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}	

	@Override
	public void deleteIndex(String indexName) throws IndexMetadataException {
		try {
			// Removes the controlled entity and the pooled engine instance for the name. For
			// Lucene in cluster mode it then publishes a delete, using the provider that
			// deleteMetadata stored in indexProvider.
			removeIndexEntries(indexName);
			deleteEventForLuceneClusterMode(indexName, indexProvider); // when cluster enabled.
			log.debug("Deleted the index for : " + indexName);
		} catch (IndexerException e) {
			throw new IndexMetadataException(e);
		}
	}

	@Override
	public int deleteIndexAndMetadata(String indexName) throws IndexMetadataException {
		// 0 means both steps finished; 2 means either step threw a RuntimeException, for example
		// deleteMetadata on an unknown index. A checked IndexMetadataException still propagates to
		// the caller.
		int responseCode = 0;
		try {
			deleteMetadata(indexName);
			deleteIndex(indexName);
		} catch (RuntimeException e) {
			responseCode = 2;
		}
		return responseCode;

	}

	private void deleteEventForLuceneClusterMode(String indexName, String indexProvider) {
		// Entries are deleted through the runtime publisher only when clustering is on and the
		// provider is Lucene 4.4.0, compared case-insensitively.
		if (platformInfo.isClusterEnabled() && LUCENE_4_4_0.equalsIgnoreCase(indexProvider)) {
			log.info("Trying to remove the previous pool-entry and the previous instance for : " + indexName);
			indexRuntimePublisher.deleteIndexEntries(indexName);
		}
	}

	private void removeIndexEntries(String indexName) throws IndexerException {
		this.securityManager.deleteControlledEntity(AMM_SEARCH_INDEX_MANAGEMENT, indexName);
		indexPoolableObjectPublisher.removeIndexEngineInstanceFromPool(indexName);
	}

	private boolean checkIfIndexExist(String indexName, IndexMetadata indexMetadata) throws IndexerException, IndexMetadataException {
		boolean isIndexExist = true;

		// Stores the provider in the shared field before the checks, so deleteIndex can use it
		// later.
		indexProvider = indexMetadata.getIndexProvider();

		// For Lucene the index is the path getIndexDirPath + "/" + name, e.g. /data/idx and Sales
		// give /data/idx/Sales. Elasticsearch is queried with the lowercased name, so Sales is
		// checked as sales. Any other provider is reported as existing.
		if (indexProvider.equalsIgnoreCase(LUCENE_4_4_0)) {
			File file = new File(indexMetadata.getIndexDirPath() + "/" + indexName);
			if (!file.exists()) {
				isIndexExist = false;
			}

		} else if (indexProvider.equalsIgnoreCase(ELASTIC_SEARCH)) {
			isIndexExist = adminClient.isIndexExists(indexName.toLowerCase());
		}
		log.info("Is Index ["+ indexName +"] exist :" + isIndexExist);
		return isIndexExist;
	}

}
