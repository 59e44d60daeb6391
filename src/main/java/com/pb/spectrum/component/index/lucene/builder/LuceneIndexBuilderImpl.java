/*
 * Builds and maintains a Lucene search index from records given as maps of field name to value, in
 * the write mode taken from the configuration. The constructor checks the index name and fields,
 * then fetches or makes a pooled engine instance for the index, and all later writes go through
 * that instance. addIndex, updateIndex and removeIndex turn a record into a document or a key term
 * and queue it on the engine without committing. Queued documents and terms build up in two lists,
 * and under batch commit they are committed every batchCommitSize calls. closeIndex commits what
 * is left, and rollbackIndex drops the engine from the pool.
 */
package com.pb.spectrum.component.index.lucene.builder;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.component.index.AbstractIndexBuilder;
import com.pb.spectrum.component.index.CommitErrorHandler;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.IndexerCreateException;
import com.pb.spectrum.component.index.IndexerDeleteException;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.IndexerUpdateException;
import com.pb.spectrum.component.index.es.IndexCommitException;
import com.pb.spectrum.component.index.search.SearcherException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.AlreadyClosedException;

public class LuceneIndexBuilderImpl extends AbstractIndexBuilder {
	/**
	 * Read once at class load. Only "YES", in any case, sends the writer config's info stream to
	 * standard output.
	 */
	private static final String VERBOSE = System.getProperty("com.spectrum.searchindex.builder.verbose", "NO");
	private static final String INDEX_PROVIDER = "LUCENE_4_4_0";
	/**
	 * Suffix for a string copy of a numeric primary key. Lucene stores numeric fields in an
	 * encoded form that a plain TermQuery on the text cannot match, so key lookups, updates and
	 * deletes use the name plus this suffix.
	 */
	private static final String STR_KEY = "_STR_KEY";
	private static Log log = LogFactory.getLog(LuceneIndexBuilderImpl.class);

	private IndexEngineInstance instance;
	private Analyzer analyzer;
	/**
	 * Starts at 1 and is post-incremented in batchCommit, so the commit fires on the
	 * batchCommitSize-th call and the counter then returns to 1.
	 */
	private int luceneDocCounter = 1;
	private Map<String, LuceneIndexField> luceneIndexFields;
	private String indexDir;
	/**
	 * Documents and key terms queued since the last commit. Both go to commitDocuments and are
	 * cleared after each batch attempt. Appends add a document but no term, so the two lists can
	 * differ in length.
	 */
	private ArrayList<Document> docList = new ArrayList<Document>();
	private ArrayList<Term> recordIdTermList = new ArrayList<Term>();
	/**
	 * Name of the write mode, passed to commitDocuments along with the pending lists.
	 */
	private String mode;

	/**
	 * Set in setLuceneIndexFields when the key field's type is not STRING. It switches every key
	 * term to the suffixed string field.
	 */
	private boolean isPrimaryKeyNumeric = false;
	private IndexPoolableObjectManager indexPoolableObjectManager;
	private boolean clusteringEnabled;

	public LuceneIndexBuilderImpl(IndexBuilderConfiguration configuration,
			IndexPoolableObjectManager indexPoolableObjectManager,
			boolean clusterEnabled) throws IndexerException {
		super(configuration);
		this.indexPoolableObjectManager = indexPoolableObjectManager;
		this.clusteringEnabled = clusterEnabled;
		this.configureIndexBuilder(configuration);
	}
	
	
	@Override
	public String getIndexProviderName() {
		return INDEX_PROVIDER;
	}


	private void configureIndexBuilder(
			IndexBuilderConfiguration indexBuilderConfiguration) throws IndexerException {

		mode = indexBuilderConfiguration.getIndexWriteMode().name();

		indexName = indexBuilderConfiguration.getIndexName();
		
		// A blank name is rejected before any engine work because the name is both the pool key
		// and the last part of indexDir.
		if (StringUtil.isBlank(indexName)) {
			throw new IndexerException("Invalid Index Name : " + indexName);
		}

		setLuceneIndexFields(indexBuilderConfiguration.getIndexFields());

		analyzer = LuceneIndexBuilderHelper
				.createAnalyzer(indexBuilderConfiguration);

		IndexWriterConfig config = new IndexWriterConfig(analyzer);
		indexWriteMode = indexBuilderConfiguration.getIndexWriteMode();

		// openMode
		if (indexWriteMode == IndexWriteMode.APPEND) {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		} else if ((indexWriteMode == IndexWriteMode.UPDATE_OR_APPEND)
				|| (indexWriteMode == IndexWriteMode.DELETE)) {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			// Update and delete find documents by this key, so a blank key fails at configuration
			// rather than on the first record.
			primaryKey = indexBuilderConfiguration.getPrimaryKey();
			if (StringUtil.isBlank(primaryKey)) {
				throw new IndexerException(
						"Index builder configuration error for Update or Delete mode. Specify the Key Field.");
			}
		} else {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		}

		// verbose mode
		if ("YES".equalsIgnoreCase(VERBOSE)) {
			config.setInfoStream(System.out);
		}
		try {
			// Example: base path "/data/idx" and index name "cust" give "/data/idx/cust".
			indexDir = indexBuilderConfiguration.getIndexDirPath() + "/"
					+ indexName;
			configureLuceneEngineInstance(indexBuilderConfiguration);
			// Set only after the engine instance exists. addIndex, updateIndex and removeIndex
			// check it together with instance.
			isConfigured = true;
		} catch (IndexerException e) {
			isConfigured = false;
			log.debug(e.getMessage());
			throw new IndexerException(e);
		}
	}
	
	private void configureLuceneEngineInstance(
			IndexBuilderConfiguration config) throws IndexerException {
		Monitor instanceCreation = MonitorFactory.start("SearchIndex.LuceneEngineInstanceCreation");
		try{
			// Instances are shared through the pool by index name, so one may already exist for
			// this name.
			instance = indexPoolableObjectManager.getIndexEngineInstanceFromPool(indexName);
			// OVERWRITE always replaces any pooled instance with a newly made one. Other modes
			// reuse the pooled instance and make one only when none exists.
			if (indexWriteMode==IndexWriteMode.OVERWRITE) {
				if (instance != null) {
					indexPoolableObjectManager.removeIndexEngineInstanceFromPool(indexName);
				} 
				log.debug("creating LuceneEngineInstance for: "+indexName);
				instance = indexPoolableObjectManager.makeIndexEngineInstance(config, INDEX_PROVIDER, false);
				indexPoolableObjectManager.putIndexEngineInstanceInPool(indexName, instance,true);
			} else {
				if(instance == null){
					instance = indexPoolableObjectManager.makeIndexEngineInstance(config,INDEX_PROVIDER,true);
					indexPoolableObjectManager.putIndexEngineInstanceInPool(indexName, instance,true);
				}
				else{
					// getDocCount is called only as a probe. A pooled instance that was closed
					// elsewhere (a failed commit rolls back and closes the writer) throws
					// AlreadyClosedException and is disposed and rebuilt in place; its files are kept.
					try{
						instance.getDocCount();
					}catch(AlreadyClosedException ex){
						instance.disposeEngineInstance();
						instance = indexPoolableObjectManager.makeIndexEngineInstance(config,INDEX_PROVIDER,true);
						indexPoolableObjectManager.putIndexEngineInstanceInPool(indexName, instance,true);
					}
				}
			}
		}catch(IndexerException e){
			throw new IndexerException("Exception while Creating a LuceneEngineInstance for Search Index : "+indexName,e);
		}
		finally{
			// Stopped in finally, so creation time is recorded even when creation fails.
			instanceCreation.stop();
		}
	}

	@Override
	public void addIndex(Map<String, Object> dataMap) throws IndexerException {
			if (instance == null || !isConfigured) {
			throw new IndexerException(" Index builder configuration error.");
		}
		try {
			appendDocument(dataMap);
		} catch (IOException ie){
			// The record's map text is appended so the failing input shows in the error.
			throw new IndexerCreateException(ie.getMessage()+ ". Input Record : "+dataMap.toString());
		}

	}


	@Override
	public void updateIndex(Map<String, Object> dataMap,boolean isConfigIdentical) throws IndexerException {

		if (instance == null || !isConfigured) {
			throw new IndexerException("Index builder configuration error.");
		}

		// Only UPDATE_OR_APPEND builders may update. A null key value is treated as blank and
		// rejected together with the record text.
		if (indexWriteMode != IndexWriteMode.UPDATE_OR_APPEND) {
			throw new IndexerException("Illegal configuration for update mode : "
					+ indexWriteMode);
		}

		Object value = dataMap.get(primaryKey);
		String primaryKeyValue = "";
		if (value != null)
			primaryKeyValue = value.toString();

		if (StringUtil.isBlank(primaryKeyValue)) {
			throw new IndexerUpdateException("Key field [" + primaryKey
					+ "] can't be blank. Input Record : "+dataMap.toString());
		}

		// Here the stored document is not read. A new document is built from the record alone and
		// reindexed under the key term, so configured fields the record leaves blank are not
		// carried over.
		if (isConfigIdentical && updateBlankFields) {
			createDocAndUpsert(dataMap, true);
			if (isBatchCommit) {
				batchCommit();
			}
		} else {
			// Otherwise the record is merged into what is stored for the key, reading at most 100
			// matches.
			try {
				List<Document> foundDocs=null;
				if(isPrimaryKeyNumeric)
					foundDocs = instance.search(
							new TermQuery(new Term(primaryKey + STR_KEY,primaryKeyValue)), null, 100,false, LuceneConstants.DEFAULT_START_INDEX);
				else
					foundDocs = instance.search(
							new TermQuery(new Term(primaryKey,primaryKeyValue)), null, 100,false, LuceneConstants.DEFAULT_START_INDEX);

				// With no stored match, the update becomes an append.
				if (foundDocs.isEmpty()) {
					appendDocument(dataMap);
				} else {
					StringBuilder logMessage = new StringBuilder();
					boolean isValid;
					int blankfieldcounter=0;

					Document document = null;

					// Only the first match is merged, because document is set on the first pass
					// and later matches are skipped. The reindex below is keyed on the term.
					for (int j = 0; j < foundDocs.size(); j++) {
						Document luceneDoc = foundDocs.get(j);

						if (document == null) {
							document = luceneDoc;
							// drop fields that are no longer configured, keeping the string key

							Iterator<IndexableField> it = document.iterator();
							while (it.hasNext()) {
								IndexableField field = it.next();
								isValid = true;

								// isValid ends false when the stored field's name matches any
								// configured field. Unconfigured fields, except the string key,
								// are then removed.
								for (LuceneIndexField idxField : luceneIndexFields.values()) {
									if (idxField.getIndexFieldName().equals(
											field.name())) {
										isValid = false;
									}
								}

								if ((!field.name().equals(primaryKey + STR_KEY))
										&& isValid) {
									it.remove();
								}
							}

							for (LuceneIndexField idxField : luceneIndexFields
									.values()) {
								value=dataMap.get(idxField.getName());
								// A non-blank input value replaces all stored values of the field.
								// A null or blank one keeps the stored value and counts as blank.
								if (value != null && !(StringUtil.isBlank(value.toString()))) {
									document.removeFields(idxField.getIndexFieldName());
									document.add(constructField(idxField, value.toString()));
								}
								else {
									blankfieldcounter++;
									// A kept value is read back as a stored-only field, so it is
									// indexed again as its own type to stay searchable.
									String keptValue = document.get(idxField.getIndexFieldName());
									if (keptValue != null && idxField.isAnalyzed()) {
										document.removeFields(idxField.getIndexFieldName());
										document.add(constructField(idxField, keptValue));
									}
								}
								// Input values are collected only for the trace line, with null
								// ones appearing as "null".
								if (logMessage.length() != 0) {
									logMessage.append(",");
								}
								logMessage.append(value);
							}
						}
					}

					// Example: with three configured fields and one non-blank input value,
					// blankfieldcounter is 2, which is below 3, so the document is reindexed. With
					// all three blank it is 3 and nothing is written.
					if (document != null && blankfieldcounter<luceneIndexFields.size()) {
						if (isPrimaryKeyNumeric){
							instance.reIndexDocWithoutCommit(new Term(primaryKey + STR_KEY, primaryKeyValue), document);
						}else{
							instance.reIndexDocWithoutCommit(new Term(primaryKey, primaryKeyValue), document);
						}


						if (log.isTraceEnabled()) {
							log.trace("Updated/appended Doc is :  : "+logMessage);
						}
					}
				}
				// Under batch commit, each update call advances the counter toward the next
				// commit.
				if (isBatchCommit) {
					batchCommit();
				}

			} catch (IOException | SearcherException ex) {
				// Search and write failures keep only their message, not their type.
				throw new IndexerException(ex.getMessage());
			}
		}
	}

	
	/**
	 * Builds one field whose class follows the configured type and stores the value when the
	 * FieldType is stored. Numeric types parse the text, so "12a" for an INTEGER field raises
	 * NumberFormatException, which is logged and rethrown as IndexerCreateException.
	 */
	private Field constructField(LuceneIndexField idxField, String searchIndexSubStr) throws IndexerCreateException {
		IndexFieldType type = idxField.getType();
		Field field = null;
		try {
			switch (type) {
			case INTEGER:
				// This changes the FieldType held by idxField itself, so the setting stays for
				// later records.
				idxField.getFieldType().setNumericType(FieldType.NumericType.INT);
				field= new IntField(idxField.getIndexFieldName(),
				Integer.parseInt(searchIndexSubStr),
				idxField.getFieldType().stored() ? Field.Store.YES : Field.Store.NO);
				break;

		case LONG:
				idxField.getFieldType().setNumericType(FieldType.NumericType.LONG);
				field = new LongField(idxField.getIndexFieldName(),
					Long.parseLong(searchIndexSubStr),
						idxField.getFieldType().stored() ? Field.Store.YES : Field.Store.NO);
			break;

		case FLOAT:
				idxField.getFieldType().setNumericType(FieldType.NumericType.FLOAT);
				field = new FloatField(idxField.getIndexFieldName(),
					Float.parseFloat(searchIndexSubStr),
					idxField.getFieldType().stored() ? Field.Store.YES : Field.Store.NO);
			break;

		case DOUBLE:
				idxField.getFieldType().setNumericType(FieldType.NumericType.DOUBLE);
				field = new DoubleField(idxField.getIndexFieldName(),
						Double.parseDouble(searchIndexSubStr),
						idxField.getFieldType().stored() ? Field.Store.YES : Field.Store.NO);
			break;

		// A TextField is tokenized by the analyzer, so STRING values are searchable by their words
		// and not only as the whole string.
		case STRING:
				field = new TextField(idxField.getIndexFieldName(), searchIndexSubStr,
					idxField.getFieldType().stored() ? Field.Store.YES: Field.Store.NO);
			break;

		// Other types use the field's own FieldType, which is tokenized when the field is
		// analyzed.
		default:
				field = new Field(idxField.getIndexFieldName(), searchIndexSubStr, idxField.getFieldType());
			break;
		}
		}catch(NumberFormatException ex){
			log.info("Numeric index type "+idxField.getIndexFieldName()+" encountered non-numeric input : "+searchIndexSubStr);
			throw new IndexerCreateException(ex);
		}

		return field;

	}

	/**
	 * Builds a document from the record's configured fields and queues it without committing. In
	 * update mode it is reindexed under the key term; otherwise it is added. A record whose
	 * configured fields are all null or blank is dropped without an error.
	 */
	private void createDocAndUpsert(Map<String, Object> dataMap, boolean isUpdateMode)
			throws IndexerException {

		Document doc = new Document();
		int blankfieldcounter=0;
		StringBuilder logMessage = new StringBuilder();
		String searchIndexSubStr = null;
		for (LuceneIndexField idxField : luceneIndexFields.values()) {
			searchIndexSubStr = null;
			if (null == dataMap.get(idxField.getName())){
				blankfieldcounter++;
			}else {
				searchIndexSubStr = String.valueOf(dataMap.get(idxField
						.getName()));
				if(!StringUtil.isBlank(searchIndexSubStr)){
					// A numeric key also gets an untokenized, stored string copy under the
					// suffixed name, and that copy is the term that updates and deletes match.
					if (idxField.getIndexFieldName().equals(primaryKey)
							&& isPrimaryKeyNumeric) {
						doc.add(new StringField(idxField.getIndexFieldName() + STR_KEY,
								searchIndexSubStr, Field.Store.YES));
					}

					
					//Store stored && non-analyzed fields as Stored field.
					if(idxField.isStored() && !idxField.isAnalyzed()){
						// Such a field is kept in the index but is not searchable. Every other
						// field goes through constructField.
						doc.add(new StoredField(idxField.getIndexFieldName(),searchIndexSubStr));
					}else{
					 	doc.add(constructField(idxField, searchIndexSubStr));
					 	}
				} else {
					blankfieldcounter++;
				}
			}
		
			// The trace text is built only when trace logging is on.
			if (log.isTraceEnabled()) {
				if (logMessage.length() != 0) {
					logMessage.append(",");
				}
				logMessage.append(searchIndexSubStr);
			}
		}
		// Example: with four configured fields, two null and one blank, blankfieldcounter is 3,
		// which is below 4, so the document is queued.
		if(blankfieldcounter<luceneIndexFields.size()){
			docList.add(doc);
			if (isUpdateMode) {
				Object value = dataMap.get(primaryKey);
				String primaryKeyvalue = "";
				if (value != null)
					primaryKeyvalue = value.toString();
				Term recordIdTerm ;
				if (isPrimaryKeyNumeric)
					recordIdTerm = new Term(primaryKey + STR_KEY,
							primaryKeyvalue);
				else
					recordIdTerm = new Term(primaryKey, primaryKeyvalue);
				// The term is kept with the pending documents so the batch commit passes it to
				// commitDocuments.
				recordIdTermList.add(recordIdTerm);
				instance.reIndexDocWithoutCommit(recordIdTerm, doc);
				log.trace("Updated : " + logMessage);
			} else {
			instance.indexDocWithoutCommit(doc);
			log.trace("Added : "+logMessage);
			}
		}
	}
	
	private void appendDocument(Map<String, Object> dataMap) throws IOException, IndexerException {
		// Builds and queues the document without a key term, then counts toward the batch commit.
		createDocAndUpsert(dataMap, false);	
		if(isBatchCommit)
			batchCommit();
	}
	
	
	private void batchCommit() throws IndexerException{
		// Example: with batchCommitSize 3, the calls see 1, 2 and 3, and only the third commits. A
		// size of 1 or less commits on every call.
		if (luceneDocCounter++ >= batchCommitSize) {
			luceneDocCounter = 1;
			try {
				instance.commitDocuments(recordIdTermList, docList,mode);
			} catch(IndexCommitException e){
				// IndexCommitException passes through unchanged, so callers can tell a commit
				// failure apart from other errors, which are wrapped with the index name.
				throw e;
			} catch (IndexerException e) {
				throw new IndexerException("Error is batch Commit for Index: "+indexName,e);
			} finally {
				// Pending lists are cleared even when the commit fails, so a failed batch is not
				// sent again with the next one.
				recordIdTermList.clear();
				docList.clear();
			}
		}

	}

	@Override
	public void closeIndex() throws IndexerException {
		try {
			if (instance != null) {
				// In a cluster, the pending lists are committed with the mode and the instance is
				// closed. Otherwise the no-argument commit is used and the instance is not closed
				// here.
				if (clusteringEnabled) {
					instance.commitDocuments(recordIdTermList, docList, mode);
					instance.close();
					log.debug("Total [" + instance.getDocCount() + "] documents added at : "
							+ indexDir);
				} else {
					instance.commitDocuments();
				}
			}
		} catch (IndexCommitException e) {
			throw e;
		} catch (IndexerException e) {
			throw new IndexerException("Error while commiting documents.",e);
		}
	}

	@Override
	public void deleteIndex() throws IndexerException {
		try {
		// Any error, including runtime ones, is wrapped with the index name.
		instance.disposeAnddelete();
		} catch (Throwable e) {
			throw new IndexerException(
					"Error while disposing the instance for :"+indexName, e);
		}		
	}

	@Override
	public void removeIndex(Map<String, Object> dataMap)
			throws IndexerException {
		if (instance == null || !isConfigured) {
			throw new IndexerException(" Index builder configuration error.");
		}

		// Only DELETE builders may remove. The key rules are the same as in updateIndex.
		if (indexWriteMode != IndexWriteMode.DELETE) {
			throw new IndexerException("Illegal configuration for delete mode : "
					+ indexWriteMode);
		}

			Object value = dataMap.get(primaryKey);
			String primaryKeyvalue = "";
			if (value != null)
				primaryKeyvalue = value.toString();

			if (StringUtil.isBlank(primaryKeyvalue)) {
				throw new IndexerDeleteException("Key field [" + primaryKey
						+ "] can't be blank. Input Record : " +dataMap.toString());
			}

		// The delete is queued by key term without a commit, and under batch commit it counts
		// toward the next commit like an add does.
		if (isPrimaryKeyNumeric)
			instance.unIndexDocWithoutCommit(new Term(primaryKey + STR_KEY, primaryKeyvalue));
				else
			instance.unIndexDocWithoutCommit(new Term(primaryKey, primaryKeyvalue));

				if (log.isTraceEnabled()) {
					log.trace("Deleted Record(s) for Key field : " + primaryKeyvalue);
				}

				if (isBatchCommit) {
					batchCommit();
				}
	}

	@Override
	public void optimizeIndex() throws IndexerException {
		// Delegates to the engine with the default merge count.
		instance.optimize(LuceneConstants.DEFAULT_MERGE_COUNT);
	}

	/**
	 * The handler is not kept. Commit failures reach callers as exceptions from the commit paths.
	 */
	@Override
	public void setCommitErrorHandler(CommitErrorHandler handler) {
	}

	@Override
	public void deleteIndexEntries(String termName)
			throws IndexerException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isIndexBuilderConfigured() throws IndexerException {
		return isConfigured;
	}

	@Override
	public void rollbackIndex() throws IndexerException {
		try {
			// Rollback failures are only logged and never reach the caller. The rollback closes the
			// writer, so the engine is disposed and leaves the pool; the next search or write opens a
			// new one on what was committed.
			instance.rollback();
			instance.disposeEngineInstance();
			indexPoolableObjectManager.disposeLuceneNonNRTInstance(indexName);
		} catch (Throwable e) {
			log.error(e.getMessage());
		}
	}

	private void setLuceneIndexFields(List<IndexField> indexFields)
			throws IndexerException {
		// A null or empty list fails configuration before the map is built.
		if (indexFields == null || indexFields.size() == 0) {
			throw new IndexerException("No fields selected.");
		}

		// Keyed by index field name, so when two fields share an index name only the later one is
		// kept.
		luceneIndexFields = new HashMap<String, LuceneIndexField>(
				indexFields.size());

		for (IndexField field : indexFields) {
			// Only analyzed or stored fields are added; all others are ignored
			if(field.isAnalyzed() || field.isStored()){
				luceneIndexFields.put(field.getIndexFieldName(), new LuceneIndexField(field));
			}
		}
		
		// The scan covers every given field, kept or not, and matches the primary key on getName.
		// Any non-STRING type makes the key numeric.
		for (IndexField field : indexFields) {
			if (field.getName().equals(primaryKey)
					&& !field.getType().equals(IndexFieldType.STRING)) {
				isPrimaryKeyNumeric = true;
				break;
			}
		}
	}
}
