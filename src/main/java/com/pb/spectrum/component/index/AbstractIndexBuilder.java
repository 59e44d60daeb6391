package com.pb.spectrum.component.index;

import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;

import java.util.List;

/**
 * This class contains the variables to configure the IndexBuilder.
 * This will also have the common implementations for different IndexBuilder classes
 *
 */
public abstract class AbstractIndexBuilder implements IndexBuilder {

	protected List<IndexField> indexFields;
	protected String indexName;
	protected boolean isAppendMode = false;
	protected String primaryKey = null;
	protected IndexWriteMode indexWriteMode = IndexWriteMode.OVERWRITE;
	protected boolean updateBlankFields = false;
	protected boolean isBatchCommit = false;
	protected int batchCommitSize = LuceneConstants.DEFAULT_COMMIT_SIZE;
	protected boolean isOptimizeEnable = false;
	protected int diskChunkSize = LuceneConstants.DEFAULT_MAX_CHUNK_SIZE;
	protected boolean isConfigured = false;

	public AbstractIndexBuilder(){}
	public AbstractIndexBuilder(IndexBuilderConfiguration config) {
		this.indexName = config.getIndexName();
		this.indexFields = config.getIndexFields();
		// The configuration's isUpdate flag is what turns on append mode here.
		this.isAppendMode = config.isUpdate();
		this.primaryKey = config.getPrimaryKey();
		this.indexWriteMode = config.getIndexWriteMode();
		this.updateBlankFields = config.isUpdateBlankFields();
		this.isBatchCommit = config.isBatchCommit();
		// A batch size below 1 falls back to the default, so a zero or negative configured value
		// never reaches the builder.
		this.batchCommitSize = (config.getBatchSize() < 1) ? LuceneConstants.DEFAULT_COMMIT_SIZE : config.getBatchSize();
		// Same fallback for the chunk size: anything below 1 becomes the default of 1 GiB, which
		// still fits in an int.
		this.diskChunkSize = (config.getDiskChunkSize() < 1) ? LuceneConstants.DEFAULT_MAX_CHUNK_SIZE : config.getDiskChunkSize();
	}


	/* (non-Javadoc)
	 * @see com.pb.spectrum.component.index.IndexBuilder#setIndexCommitSize(int)
	 */
	@Override
	public void setIndexCommitSize(int batchSize){
		// Zero or negative sizes are ignored and the previous batch size is kept.
		if(batchSize >0){
			this.batchCommitSize = batchSize;
		}
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.component.index.IndexBuilder#setCommitErrorHandler(com.pb.spectrum.component.index.CommitErrorHandler)
	 */
	@Override
	public void setCommitErrorHandler(CommitErrorHandler errorHandler) {
		// Ignored by default
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.component.index.IndexBuilder#getIndexName()
	 */
	@Override
	public String getIndexName() {
		return indexName;
	}
}
