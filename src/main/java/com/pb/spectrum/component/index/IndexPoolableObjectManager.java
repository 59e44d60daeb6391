/*
 * Keeps a process-wide pool of index engines keyed by index name. It builds Lucene engines on
 * demand from index metadata and disposes them on removal, shutdown or delete. The pool map is
 * static, so every manager object in the JVM shares the same entries.
 * createAndputIndexEngineInstanceInPool looks up an engine, builds one through
 * makeIndexEngineInstance if none is found, and stores it. The remove, dispose and delete paths
 * take the entry out of the map before disposing the engine. The cluster flag set by
 * setPlatformInfo picks the engine class, so engines built before that call use the non-cluster
 * class. Elasticsearch indexes are never pooled; deleting one goes to the admin client bean.
 */
package com.pb.spectrum.component.index;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.es.ESAdminClientBean;
import com.pb.spectrum.component.index.lucene.LuceneEngineInstance;
import com.pb.spectrum.component.index.lucene.LuceneNonNRTEngineInstance;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NoLockFactory;

public class IndexPoolableObjectManager implements IndexPoolableObjectProvider, IndexPoolableObjectPublisher {

    private static final Log log = LogFactory.getLog(IndexPoolableObjectManager.class);

    /**
     * Being static, this pool is shared across all instances. ConcurrentHashMap lets lookups and
     * removals run without the lock that guards createAndputIndexEngineInstanceInPool.
     */
    private static Map<String/* name */, IndexEngineInstance> indexEngineInstancePool = new ConcurrentHashMap<String/* name */, IndexEngineInstance>();

    /**
     * This stays false until setPlatformInfo is called, and only makeIndexEngineInstance reads it.
     */
    private boolean isClusterEnabled = false;
    private ESAdminClientBean esAdminClientBean;

    public void setPlatformInfo(PlatformInfo platformInfo) {
        this.isClusterEnabled = platformInfo.isClusterEnabled();
        log.debug("isClusterEnabled : " + this.isClusterEnabled);
    }

    public void setEsAdminClientBean(ESAdminClientBean esAdminClientBean) {
        this.esAdminClientBean = esAdminClientBean;
    }

    public void initialize() {
    }

    public void destroy() {

        // Every pooled engine is disposed, but the entries stay in the map. A failure on one
        // engine is logged by message only, and the loop goes on with the rest.
        for (Map.Entry<String, IndexEngineInstance> entry : indexEngineInstancePool.entrySet()) {
            try {
                entry.getValue().disposeEngineInstance();
            } catch (Throwable e) {
                log.error("Error in releasing all locks of the indexes while shutdown");
                log.error(e.getMessage());
            }
        }
    }

    public IndexEngineInstance getIndexEngineInstanceFromPool(String indexName) {

        IndexEngineInstance indexEngineInstance = null;

        // The method returns null when the name has no entry. If an entry is removed between the
        // key check and the get, the result is also null.
        if (indexEngineInstancePool.size() > 0 && indexEngineInstancePool.keySet().contains(indexName)) {
            log.debug("Returning the reference of indexEngineInstance instance from the pool, for: " + indexName);
            indexEngineInstance = indexEngineInstancePool.get(indexName);
        }

        return indexEngineInstance;
    }

    /**
     * Synchronized so that lookup, build and store run as one step among callers of this method.
     * The first caller for a name builds the engine, and later callers get the pooled one.
     */
    public synchronized IndexEngineInstance createAndputIndexEngineInstanceInPool(IndexMetadata indexMetadata) throws IndexerException {

        IndexEngineInstance indexEngineInstance = getIndexEngineInstanceFromPool(indexMetadata.getIndexName());

        if (null == indexEngineInstance) {

            // This always opens in update mode (CREATE_OR_APPEND), so an index already on disk is
            // appended to, not wiped.
            indexEngineInstance = makeIndexEngineInstance(indexMetadata, indexMetadata.getIndexProvider(), true);
            putIndexEngineInstanceInPool(indexMetadata.getIndexName(), indexEngineInstance, false);
        }
        return indexEngineInstance;
    }

    /**
     * With isReplace false, an existing entry wins and the passed engine is not stored. With true,
     * the old entry is overwritten. Neither path disposes the engine that leaves or misses the
     * map.
     */
    public void putIndexEngineInstanceInPool(String indexName, IndexEngineInstance indexEngineInstance, boolean isReplace) throws IndexerException {

        if ((null != indexEngineInstancePool.get(indexName)) && !isReplace) {
            log.info("IndexEngineInstance already exist for : " + indexName);
        } else {

            indexEngineInstancePool.put(indexName, indexEngineInstance);
        }
    }

    @Override
    public void removeIndexEngineInstanceFromPool(String indexName) throws IndexerException {

        // The entry leaves the pool before disposal, so later lookups miss it even if
        // disposeAnddelete fails. An unknown name does nothing.
        IndexEngineInstance indexEngineInstance = indexEngineInstancePool.remove(indexName);

        if (indexEngineInstance != null) {
            try {
                indexEngineInstance.disposeAnddelete();

                log.debug("Removed the instance of indexEngineInstance instance from the pool, for: " + indexName);

            } catch (Throwable t) {
                // Only the index name reaches the message; the caught Throwable is not chained.
                throw new IndexerException("Can't able to remove IndexEngineInstance fron Pool for : " + indexName);
            }
        }
    }

    @Override
    public void disposeLuceneNonNRTInstance(String indexName) throws IndexerException {
        // The entry is removed whatever its type, but only a LuceneNonNRTEngineInstance is
        // disposed here.
        IndexEngineInstance indexEngineInstance = indexEngineInstancePool.remove(indexName);

        if (indexEngineInstance != null && indexEngineInstance instanceof LuceneNonNRTEngineInstance) {
            try {
                indexEngineInstance.disposeEngineInstance();

                log.debug("Removed the entry of instance of indexEngineInstance from the pool and diposed the instance, for: " + indexName);

            } catch (Throwable t) {
                throw new IndexerException("Can't able to remove the entry of instance IndexEngineInstance fron Pool for : " + indexName);
            }
        }
    }

    @Override
    public void optimizeAndCommit(String indexName, String indexProvider, IndexMetadata indexMetadata) {
        try {
            IndexEngineInstance indexEngineInstance = getIndexEngineInstanceFromPool(indexMetadata.getIndexName());
            if (indexEngineInstance == null) {
                indexEngineInstance = createAndputIndexEngineInstanceInPool(indexMetadata);
            }
            indexEngineInstance.optimizeAndCommit();
        } catch (IndexerException e) {
            log.error("Error while refreshing licene index : " + indexName, e);
        }
    }

    /**
     * Returns a new list of the keys present while iterating; an empty pool gives an empty list.
     */
    public static List<String> listAllInstanceNamesFromPool() {

        List<String> instanceNames = new ArrayList<String>();

        for (Map.Entry<String, IndexEngineInstance> entry : indexEngineInstancePool.entrySet()) {

            instanceNames.add(entry.getKey());
        }

        return instanceNames;

    }

    /*
     * Creating a new index and appending to an existing one both go through
     * this method; isUpdateMode selects the writer open mode.
     */
    public IndexEngineInstance makeIndexEngineInstance(IndexBuilderConfiguration config, String indexProvider, boolean isUpdateMode) throws IndexerException {

        IndexEngineInstance indexEngineInstance = null;

        final String name = config.getIndexName();
        final String indexBaseDirPath = config.getIndexDirPath();
        final String indexBackupDir = config.getIndexBackupDirPath();

        // Blank name or base directory is rejected before the provider switch, so even an
        // Elasticsearch request gets this error first.
        if (StringUtil.isBlank(name) || StringUtil.isBlank(indexBaseDirPath)) {
            throw new IndexerException("Invalid or Null Index name/dir.");
        }

        // The match is exact and case-sensitive; a null provider makes the String switch throw
        // NullPointerException.
        switch (indexProvider) {

        case "LUCENE_4_4_0":

            // The index lives under base directory plus name; for example, base /data/idx and name
            // orders give /data/idx/orders.
            Path file = Paths.get(indexBaseDirPath + "/" + name);

            try {

                IndexWriterConfig indexWriterConfig = null;
                // This text is only for the debug logs; the writer's open mode is set below from
                // the same flag.
                String indexWriteMode = isUpdateMode ? "CREATE_OR_APPEND" : "CREATE" ;

                int maxDiskChunkSize = config.getDiskChunkSize();

                // fall back to the default 1 GiB chunk size
                if (maxDiskChunkSize < 1)
                    maxDiskChunkSize = LuceneConstants.DEFAULT_MAX_CHUNK_SIZE;

                // NoLockFactory means Lucene takes no write lock on this path, so Lucene itself
                // does not stop two writers opening it. Files are mapped in pieces of
                // maxDiskChunkSize bytes.
                MMapDirectory directory = new MMapDirectory(file, NoLockFactory.INSTANCE, maxDiskChunkSize);

                final Analyzer analyzer = LuceneIndexBuilderHelper.createAnalyzer(config);
                // Only the non-cluster engine receives this writer config. The cluster engine gets
                // the analyzer and chunk size instead.
                indexWriterConfig = new IndexWriterConfig(analyzer);

                if (isUpdateMode) {
                    indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                } else {
                    indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                }

                if(isClusterEnabled) {
                    // Cluster mode yields the engine type that disposeLuceneNonNRTInstance
                    // handles.
                    indexEngineInstance = new LuceneNonNRTEngineInstance(name, indexBaseDirPath, analyzer, directory, maxDiskChunkSize, indexBackupDir);
                    log.debug("[Cluster Enabled] LuceneNonNRTEngineInstance has been created for with Mode [" + indexWriteMode + "] for index name :" + name);

                } else {
                    indexEngineInstance = new LuceneEngineInstance(directory, indexWriterConfig, name, indexBaseDirPath,indexBackupDir);
                    log.debug("[Cluster not Enabled] LuceneEngineInstance has been created with Mode [" + indexWriteMode + "] for index name :" + name);
                }

            } catch (IOException io) {
                throw new IndexerException("Error while creating MMapDirectory for the named location : " + file.toFile().getAbsolutePath(), io);
            }

            break;

            case "ELASTIC_SEARCH":
                // This is an unchecked exception, not IndexerException, so callers catching only
                // IndexerException will not catch it.
                throw new UnsupportedOperationException("Elasticsearch should not use IndexPoolableObjectFactory");

        default:
            // Any provider string other than the two above ends here.
            throw new IndexerException("Invalid IndexProvider configuration :" + indexProvider + " for index :" + name);
        }
        return indexEngineInstance;
    }

    @Override
    public void disposeAndDeleteIndex(IndexMetadata indexMetadata) throws IndexerException {

        switch (indexMetadata.getIndexProvider()) {

            case "LUCENE_4_4_0":

                // The entry leaves the pool with its engine, so no later lookup finds the dead engine.
                IndexEngineInstance indexEngineInstance = indexEngineInstancePool.remove(indexMetadata
                        .getIndexName());
                if (indexEngineInstance == null) {
                    // With no pooled engine, a throwaway one is built in CREATE mode just to run
                    // disposeAnddelete. It is never put in the pool, and its class still follows
                    // the cluster flag.
                    indexEngineInstance = makeIndexEngineInstance(indexMetadata, "LUCENE_4_4_0", false);
                }
                indexEngineInstance.disposeAnddelete();
                break;

            case "ELASTIC_SEARCH":
                // setEsAdminClientBean must have been called before this branch runs.
                this.esAdminClientBean.deleteIndex(indexMetadata.getIndexName());
                break;

            default:
                // Unknown providers are ignored and raise no error.
                break;

        }
    }
}
