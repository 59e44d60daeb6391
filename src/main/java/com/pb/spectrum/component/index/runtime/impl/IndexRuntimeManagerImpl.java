/*
 * Serves both remote contracts by delegating to two injected collaborators: the pool manager for
 * Lucene engine instances and the Elasticsearch admin bean for clustered indexes. Both setters
 * must run before any call, because every method dereferences one of them. updateEngineInstance
 * disposes the pooled instance, builds a replacement from the new metadata and puts it back in the
 * pool. listIndex turns each metadata entry into a summary. Most failures are logged or printed
 * rather than thrown, so callers of deleteIndexEntries and updateEngineInstance get no failure
 * signal.
 */
package com.pb.spectrum.component.index.runtime.impl;

import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetaDataSummary;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.es.ESAdminClientBean;
import com.pb.spectrum.component.index.lucene.LuceneNonNRTEngineInstance;
import com.pb.spectrum.component.index.runtime.IndexRuntimeException;
import com.pb.spectrum.component.index.runtime.IndexRuntimeProvider;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexRuntimeManagerImpl implements IndexRuntimePublisher, IndexRuntimeProvider {

    private static final Log log = LogFactory.getLog(IndexRuntimeManagerImpl.class);
    private IndexPoolableObjectManager indexPoolableObjectManager;
    private ESAdminClientBean esAdminClientBean;

    public void setIndexPoolableObjectManager(IndexPoolableObjectManager indexPoolableObjectManager) {
        this.indexPoolableObjectManager = indexPoolableObjectManager;
    }

    public void setEsAdminClientBean(ESAdminClientBean esAdminClientBean) {
        this.esAdminClientBean = esAdminClientBean;
    }

    /**
     * Lifecycle hooks that do nothing; there is no setup or teardown to perform.
     */
    public void initialize() throws IOException {
    }

    public void destroy() {
    }

    public void refreshSearcherManager(String indexName) throws IndexerException {
        IndexEngineInstance instance = indexPoolableObjectManager.getIndexEngineInstanceFromPool(indexName);
        // Only LuceneNonNRTEngineInstance supports a refresh. A missing instance or any other
        // engine type is skipped without logging.
        if (null != instance && instance instanceof LuceneNonNRTEngineInstance) {
            log.info("Trying to refresh the search index state for index : " + indexName);
            ((LuceneNonNRTEngineInstance) instance).refreshSearcherManager();
            log.debug("Refreshed the SearcherManager for Index: " + indexName);
        }
    }

    @Override
    public void deleteIndexEntries(String indexName) {
        try {
            // The IndexerException is logged and swallowed, so the remote caller cannot tell
            // whether the dispose succeeded.
            indexPoolableObjectManager.disposeLuceneNonNRTInstance(indexName);
        } catch (IndexerException e) {
            log.error("Exception occurred for index :" + indexName, e);
        }
    }

    @Override
    public Boolean updateElasticMapping(IndexMetadata indexMetadata, IndexMetadata storedUnchangedIndex) {
        // Passes the new index name and fields together with the stored metadata, and returns the
        // bean's result unchanged.
        return esAdminClientBean.updateElasticMapping(indexMetadata.getIndexName(), indexMetadata.getIndexFields(), storedUnchangedIndex);
    }

    /**
     * Disposes the pooled engine instance of the index and puts a new instance,
     * built from the given metadata, back into the pool.
     * @param indexName
     * @param indexMetadata
     */
    @Override
    public void updateEngineInstance(String indexName, IndexMetadata indexMetadata) {
        // The method declares no checked exceptions. All three failure types are caught at the end
        // and only logged or printed.
        try {
            IndexEngineInstance indexEngineReloadInstance;
            IndexEngineInstance indexEngineInstance =
                    indexPoolableObjectManager.getIndexEngineInstanceFromPool(indexName);
            // An unknown index name ends here, before anything is disposed.
            if (null == indexEngineInstance) {
                throw new IndexRuntimeException("Search Index with name : " + indexName + " doesn't exist.");
            }

            try {
                // Throwable is caught so that errors as well as exceptions from the dispose are
                // wrapped with the index name.
                indexEngineInstance.disposeEngineInstance();
            } catch (Throwable e) {
                throw new IndexConfigurationException("Can't able to dispose instance for : " + indexName, e);
            }
            // The new instance is always built for the fixed Lucene version string with the flag
            // set to true, whatever the old instance used. If that fails, the disposed instance
            // leaves the pool, so a later lookup builds a new one.
            try {
                indexEngineReloadInstance =
                        indexPoolableObjectManager.makeIndexEngineInstance(indexMetadata,
                                "LUCENE_4_4_0", true);
            } catch (IndexerException e) {
                indexPoolableObjectManager.disposeLuceneNonNRTInstance(indexName);
                throw e;
            }

            indexPoolableObjectManager.putIndexEngineInstanceInPool(indexName, indexEngineReloadInstance, true);
            log.debug("Configuration has been changed, updated the instance from pool for :" + indexName);
        }
        catch (IndexerException e) {
            // Only the message reaches the debug log; the stack trace of the IndexerException is
            // dropped.
            log.error("Can't able to update the Search Index instance for : [" + indexName + "].");
            log.debug(e.getMessage());
        } catch (IndexRuntimeException e) {
            e.printStackTrace();
        } catch (IndexConfigurationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Collection<IndexMetaDataSummary> listIndex(Collection<IndexMetadata> indexMetadataList) throws IndexMetadataException {

        // Each entry is handled on its own, so one failing index does not abort the list. The
        // result keeps the input order.
        return indexMetadataList.stream().map(indexMetadata -> {
            String indexName = indexMetadata.getIndexName();
            String indexType = null;
            long recordCount = 0;
            boolean isValid = true;

            // indexType is set before the count call. For example, if the Elasticsearch count
            // throws, the summary is (name, "CLUSTERED", 0, false). A null provider throws inside
            // the switch and yields a null type, 0 and false.
            try {
                switch (indexMetadata.getIndexProvider()) {
                    case "ELASTIC_SEARCH":
                        indexType = "CLUSTERED";
                        recordCount = esAdminClientBean.getDocumentCount(indexName);
                        break;
                    default:
                        indexType = "LEGACY";
                        // As a side effect, listing a non-Elasticsearch index creates its engine
                        // instance and stores it in the pool.
                        IndexEngineInstance instance = indexPoolableObjectManager.createAndputIndexEngineInstanceInPool(indexMetadata);
                        recordCount = instance.getDocCount();
                        break;
                }
            } catch (Exception e) {
                isValid = false;
                log.info("no information retrieved for index " + indexMetadata.getIndexName());
                log.error(e.getMessage());
            }
            return new IndexMetaDataSummary(indexName, indexType, recordCount, isValid);
        }).collect(Collectors.toList());
    }

}
