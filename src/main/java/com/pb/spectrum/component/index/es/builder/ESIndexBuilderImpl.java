/*
 * Buffers incoming record maps and sends them to Elasticsearch in batches through
 * ESClientNodeInstance. addIndex and updateIndex check the key value, rename fields to their index
 * names when any field is renamed, keep only configured fields with usable values, append the
 * result to the shared records list and call batchCommit. removeIndex appends the raw map in
 * DELETE mode only. batchCommit flushes once the shared counter reaches batchCommitSize, and
 * closeIndex must be called to flush whatever is left.
 */
package com.pb.spectrum.component.index.es.builder;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.AbstractIndexBuilder;
import com.pb.spectrum.component.index.CommitErrorHandler;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.es.ESClientNodeInstance;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESIndexBuilderImpl extends AbstractIndexBuilder {

    private final static String INDEX_PROVIDER = "ELASTIC_SEARCH";
    /**
     * Shared buffer for all write paths; it is cleared after each commit attempt, even when the
     * commit throws, so a failed batch is not retried.
     */
    private ArrayList<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    private ESClientNodeInstance instance;
    /**
     * Post-incremented before the comparison, so with batchCommitSize 3 the checks see 1, 2, 3 and
     * the third record triggers a commit of three records. A size of 1 or less commits every
     * record.
     */
    private int recordCounter = 1;
    private Map<String, LuceneIndexField> luceneIndexFields;
    /**
     * Null until the first add or update, when checkIfIndexFieldsRenamed sets it; the result is
     * cached for the life of the builder.
     */
    private Boolean indexFieldsRenamed = null;
    private Boolean newIndexFieldAdded = null;
    private final static Logger logger = LoggerFactory.getLogger(ESIndexBuilderImpl.class);

    public ESIndexBuilderImpl(final IndexBuilderConfiguration configuration, final Client client) throws IndexerException {
        super(configuration);
        this.isBatchCommit = true;
        this.indexName = configuration.getIndexName();
        // Keyed by index field name, so filterMapUsingMetadata only keeps keys in their renamed
        // form. Fields that are neither analyzed nor stored never reach Elasticsearch.
        // Collectors.toMap throws IllegalStateException if two fields share an index field name.
        this.luceneIndexFields = indexFields.stream().filter(indexField -> indexField.isAnalyzed() || indexField.isStored()).collect(Collectors
                .toMap(IndexField::getIndexFieldName, LuceneIndexField::new));
        this.instance = new ESClientNodeInstance(configuration, client);
        // In OVERWRITE mode the index is created at construction, before any record is written.
        if (indexWriteMode == IndexWriteMode.OVERWRITE) {
            instance.createESIndex();
        }
    }

    @Override
    public String getIndexProviderName() {
        return INDEX_PROVIDER;
    }

    @Override
    public void addIndex(Map<String, Object> dataMap) throws IndexerException {
        // The key is checked only when a primary key is configured, so addIndex accepts records
        // without one.
        String primaryKeyValue = null;
        if (null != primaryKey) {
            primaryKeyValue = getIdFromMap(dataMap);
            checkIDIsBlank(primaryKeyValue);
        }
        if (indexFieldsRenamed == null) {
            checkIfIndexFieldsRenamed();
        }
        Map<String, Object> indexMap;
        if (indexFieldsRenamed) {
            indexMap = filterMapUsingMetadata(prepareDocMap(dataMap));
        } else {
            indexMap = filterMapUsingMetadata(dataMap);
        }
        records.add(indexMap);
        batchCommit(records);
    }

    /**
     * Stops at the first field whose name differs from its index field name, so the result is true
     * if any field is renamed and false only if none is.
     */
    private void checkIfIndexFieldsRenamed() {
        for (IndexField field : indexFields) {
            if (!field.getName().equals(field.getIndexFieldName())) {
                indexFieldsRenamed = true;
                break;
            } else {
                indexFieldsRenamed = false;
            }
        }
    }

    /**
     * Copies only values whose data key matches a field name, stored under that field's index
     * name; unmatched keys are dropped. The scan costs fields times entries per record.
     */
    private Map<String, Object> prepareDocMap(Map<String, Object> dataMap) {
        Map<String, Object> docMap = new HashMap<>();
        for (IndexField field : indexFields) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                if (entry.getKey().equals(field.getName())) {
                    docMap.put(field.getIndexFieldName(), entry.getValue());
                }
            }
        }
        return docMap;
    }

    @Override
    public void updateIndex(Map<String, Object> dataMap, boolean isConfigIdentical) throws IndexerException {
        // Unlike addIndex, a non-blank key value is required here whether or not a primary key is
        // configured.
        String primaryKeyValue = getIdFromMap(dataMap);
        checkIDIsBlank(primaryKeyValue);
        if (indexFieldsRenamed == null) {
            checkIfIndexFieldsRenamed();
        }
        Map<String, Object> indexDataMap;
        if (indexFieldsRenamed) {
            indexDataMap = filterMapUsingMetadata(prepareDocMap(dataMap));
        } else {
            indexDataMap = filterMapUsingMetadata(dataMap);
        }
        records.add(indexDataMap);
        // Switching to OVERWRITE changes the mode for this batch and every later commit of this
        // builder, not just this record.
        if (updateBlankFields) {
            indexWriteMode = IndexWriteMode.OVERWRITE;
        }
        batchCommit(records);
    }

    private void batchCommit(ArrayList<Map<String, Object>> records) throws IndexerException {
        if (recordCounter++ >= batchCommitSize) {
            recordCounter = 1;
            try {
                // The write mode is read at commit time, so it is the mode in effect when the
                // batch fills, not when each record was added.
                instance.commitDocuments(records, primaryKey, indexWriteMode);
            } finally {
                records.clear();
            }
        }
    }

    @Override
    public void removeIndex(Map<String, Object> dataMap) throws IndexerException {
        // As in the Lucene builder, only a DELETE builder removes; any other would write the record.
        if (indexWriteMode != IndexWriteMode.DELETE) {
            throw new IndexerException("Illegal configuration for delete mode : " + indexWriteMode);
        }
        String primaryKeyValue = getIdFromMap(dataMap);
        checkIDIsBlank(primaryKeyValue);
        // The map is buffered unfiltered and unrenamed, unlike the add and update paths.
        records.add(dataMap);
        batchCommit(records);
    }

    @Override
    public void closeIndex() throws IndexerException {
        try {
            // Flushes only a partial batch; full batches were already sent by batchCommit.
            if (records.size() > 0) {
                instance.commitDocuments(records, primaryKey, indexWriteMode);
            }
        } finally {
            records.clear();
        }
    }

    @Override
    public void deleteIndex() throws IndexerException {
        throw new UnsupportedOperationException("Use ESAdminClientBean to delete elasticsearch indexes");
    }

    @Override
    public void optimizeIndex() throws IndexerException {
        throw new UnsupportedOperationException();
    }

    /**
     * The handler is ignored; commit errors surface only as exceptions from commitDocuments.
     */
    @Override
    public void setCommitErrorHandler(CommitErrorHandler handler) {
        return;

    }

    @Override
    public void deleteIndexEntries(String termName) throws IndexerException {
        throw new UnsupportedOperationException();

    }

    @Override
    public boolean isIndexBuilderConfigured() throws IndexerException {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing, so buffered records stay queued and committed batches stay written.
     */
    @Override
    public void rollbackIndex() throws IndexerException {
    }

    private String getIdFromMap(Map<String, Object> dataMap) throws IndexerException {
        Object obj = dataMap.get(primaryKey);
        // Returns null both when the key is missing and when its text is blank, so checkIDIsBlank
        // rejects either case.
        return obj != null && !StringUtil.isBlank(obj.toString()) ? obj.toString() : null;
    }

    private void checkIDIsBlank(String primaryKeyValue) throws IndexerException {
        //ID cannot be blank.
        if (StringUtil.isBlank(primaryKeyValue)) {
            throw new IndexerException("Key field [" + primaryKey + "] cannot be blank.");
        }
    }

    private Map<String, Object> filterMapUsingMetadata(Map<String, Object> dataMap) {
        return dataMap.entrySet().stream().filter(entry -> {
            Object value = entry.getValue();
            // Keeps an entry only if its key is a configured index field name and its value is
            // non-null; String values must also be non-blank, while other types pass unchanged.
            // Dropping nulls also keeps Collectors.toMap from throwing on a null value.
            return luceneIndexFields.containsKey(entry.getKey()) && value != null && (!(value instanceof String) || !StringUtil.isBlank((String) value));
        }).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
    }
}
