/*
 * Writes batches of records into one Elasticsearch index through the Client wrapper, and creates
 * that index with a mapping built from the configured fields. The constructor fixes the index and
 * type names. For modes other than OVERWRITE whose field names contain a dot, it also loads a
 * dot-to-hash field-name map from the existing index, and every bulk request carries that map.
 * commitDocuments sends the bulk request, upserts failed items again in UPDATE_OR_APPEND mode,
 * gathers other failures into one shared IndexCommitException and retries the whole batch
 * recursively on any exception. The retry counter and that exception object are instance state
 * shared by every call.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.index.elasticsearch.BulkItemResponse;
import com.pb.spectrum.component.api.index.elasticsearch.BulkResponse;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;
import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ESClientNodeInstance {

  private static final Log log = LogFactory.getLog(ESClientNodeInstance.class);

  private final String indexName;
  private String indexType;
  private Client client;
  private final String primaryKeyField;
  private List<IndexField> indexFields;
  /**
   * One exception object collects error details; it is cleared when each commit try starts, so a
   * throw holds the failures of the last try only.
   */
  private IndexCommitException batchCommitException = new IndexCommitException();
  /**
   * Counts failed whole-batch tries across the recursive calls of commitDocuments; it is reset to
   * zero after a successful try or just before the last exception is rethrown.
   */
  private int retryCount = 0;

  /**
   * Stays null in OVERWRITE mode or when no configured field name contains a dot; otherwise it is
   * attached to every CreateRequest.
   */
  Map<String, String> dotToHashFieldsMap = null;

  public ESClientNodeInstance(IndexBuilderConfiguration config, Client client) {
    String baseIndexName = config.getIndexName().toLowerCase();
    this.indexName = ESIndexNameHelper.getPhysicalNameFromIndexName(baseIndexName);
    this.client = client;
    // The type name is the lowercased configured name plus a suffix, e.g. "Customers" gives
    // "customers_type".
    this.indexType = baseIndexName + "_type";
    this.indexFields = config.getIndexFields();
    if (!config.getIndexWriteMode().equals(IndexWriteMode.OVERWRITE)) {
      boolean dotFieldExists = checkForDotField(indexFields);
      if (dotFieldExists) {
        dotToHashFieldsMap = this.client.populateFieldsMapDotToHash(this.indexName, this.indexType);
      }
    }
    this.primaryKeyField = config.getPrimaryKey();
  }

  /**
   * Returns true at the first field name containing a dot; a null list yields false.
   */
  private boolean checkForDotField(List<IndexField> indexFields) {
    if (indexFields != null) {
      for (IndexField field : indexFields) {
        if (field.getIndexFieldName().contains(".")) {
          return true;
        }
      }
    }
    return false;
  }

  public void createESIndex() {
    Map<String, Map<String, Object>> indexFieldsPropertiesMap = new HashMap<>();
    // Fields that are neither analyzed nor stored add no entry, so the index mapping holds only
    // the other fields.
    for (IndexField indexField : indexFields) {
      populatesFieldsMap(indexFieldsPropertiesMap, indexField);
    }
    IndexSettings indexSettings = new IndexSettings(ElasticSearchConfig.getNumberOfShards(),
        ElasticSearchConfig.getNumberOfReplicas());
    client.createIndex(indexName, indexSettings, indexFieldsPropertiesMap);
    log.info("Index " + indexName + " created status: " + true);
  }

  /**
   * Worked example: an analyzed STRING field with analyzer "Keyword" ends as {isIndexed=true,
   * type=keyword}; a stored-only STRING field ends as {isIndexed=false, type=text}.
   */
  public static void populatesFieldsMap(Map<String, Map<String, Object>> indexFieldsPropertiesMap,
      IndexField indexField) {
    if (!indexField.isAnalyzed() && !indexField.isStored()) {
      return;
    }

    indexFieldsPropertiesMap.put(indexField.getIndexFieldName(), new HashMap<>());
    indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("isIndexed", false);
    indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("type", "text");

    // Both comparisons ignore case, and a null analyzer name matches neither.
    boolean isKeywordAnalyzer = indexField.getFieldanalyzer() != null
        && indexField.getFieldanalyzer().equalsIgnoreCase("keyword");
    boolean isStopwordAnalyzer = indexField.getFieldanalyzer() != null
        && indexField.getFieldanalyzer().equalsIgnoreCase("StopWord");

    boolean isStringField = indexField.getType().equals(IndexFieldType.STRING);
    if (!isStringField) {
      indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("type", indexField.getType().value());
    }

    if (indexField.isAnalyzed()) {
      indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("isIndexed", true);

      // Analyzed fields of other types keep their own type value and get no analyzer entry.
      if (isStringField) {
        if (isKeywordAnalyzer) {
          indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("type", "keyword");
        } else if (isStopwordAnalyzer) {
          indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("analyzer", "stop");
        } else {
          // The configured analyzer name goes in as given, null included.
          indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("analyzer", indexField.getFieldanalyzer());
        }
      }
    }
  }

  /**
   * Makes up to four upsert attempts (counter 0 to 3) with no pause between them; earlier
   * exceptions are dropped and only the fourth failure becomes an error detail.
   */
  private void reIndexDocWithCommit(String id, Map<String, Object> doc) throws IndexerException {
    for (int retryCounter = 0; retryCounter <= 3; retryCounter++) {
      try {
        this.client.upsert(indexName, indexType, id, doc);
        break;
      } catch (Exception e) {
        if (retryCounter == 3) {
          batchCommitException.addErrorDetail(new IndexErrorDetail(e.getMessage(), doc));
        }
      }
    }
  }

  /**
   * Bulk item ids are used as positions in records, so each failure or 404 is traced back to the
   * record sent at that index.
   */
  public void commitDocuments(final ArrayList<Map<String, Object>> records, String primaryKey, IndexWriteMode mode)
      throws IndexerException {
    batchCommitException.clearList();
    try {
      CreateRequest createRequest = new CreateRequest(indexName, indexType, records, primaryKey, mode.toString());
      createRequest.setDotFieldsMap(dotToHashFieldsMap);
      BulkResponse bulkResponse = this.client.bulk(createRequest);

      // A 404 on a delete means the key was absent; it is only logged here, using the record's
      // primary key value.
      if (mode == IndexWriteMode.DELETE) {
        for (BulkItemResponse response : bulkResponse.getItems()) {
          if (response.getStatus() == 404) {
            log.error(
                "Record with key {" + primaryKeyField + "=" + records.get(response.getItemId()).get(primaryKeyField)
                    + "} not found.");
          }
        }
      }

      if (bulkResponse.hasFailures()) {
        log.error("There were failures in Batch commit : \n");
        for (BulkItemResponse response : bulkResponse.getItems()) {
          // A shard-timeout failure message ends the pass at once; that IndexerException is then
          // caught below and goes through the same whole-batch retry.
          if (response.getFailureMessage()
                      .contains("Primary shard is not active or isn't assigned is a known node. Timeout")) {
            throw new IndexerException(
                "The operation could not be completed successfully. Please resolve this before trying again.");
          }
          log.error(response.getFailureMessage());
          if (response.isFailed()) {
            if (mode == IndexWriteMode.UPDATE_OR_APPEND) {
              // Only the failed item is sent again, upserted by its id with the original record.
              reIndexDocWithCommit(response.getId(), records.get(response.getItemId()));
            }
            else if (mode == IndexWriteMode.DELETE) {
              batchCommitException.addErrorDetail(
                  new IndexErrorDetail(response.getFailureMessage(), records.get(response.getItemId())));
            }
            else {
              batchCommitException.addErrorDetail(
                  new IndexErrorDetail(response.getFailureMessage(), records.get(response.getItemId())));
            }
          }
        }
        // Thrown only when a record failed for good; when every UPDATE_OR_APPEND retry succeeded the
        // batch is done.
        if (!batchCommitException.getErrorDetails().isEmpty())
          throw batchCommitException;
      }
      // reset retry count
      retryCount = 0;
    } catch (Exception ex) {
      // The check uses the count before the increment, so with a maximum of 3 the first three
      // failures retry and the fourth rethrows: four tries in all. The IndexCommitException thrown
      // above is caught here too, so a batch with record failures is resent in full.
      if (retryCount++ >= IndexConfigurationManagerImpl.maxESExceptionRetryCount) {
        retryCount = 0;
        throw(ex);
      }
      log.warn("Exception during bulk operation.....retrying");
      try {
        Thread.sleep(IndexConfigurationManagerImpl.maxESExceptionRetryInterval);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // Each retry rebuilds the bulk request from the same records and mode.
      commitDocuments(records, primaryKey, mode);
    }
  }
}
